#!/usr/bin/env python3
"""Build step run by Maven (generate-sources) before Kotlin and javac.

Unpacks the AARs listed in target/dependencies.txt (dependency:list): their classes go onto the
class path (target/classes, or target/test-aar-classes for test scope), their res/ folders are
linked by one aapt run with src/main/res into target/resources.ap_ and the app's R, and each
library package gets an R class with the ids of that run.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AAR_DIR = os.path.join(TARGET, "aar")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars():
    with open(os.path.join(TARGET, "dependencies.txt")) as f:
        for line in f:
            m = re.match(r"\s*[^:\s]+:([^:]+):aar:[^:]+:(\w+):(/\S+\.aar)", line)
            if m:
                yield m.group(1), m.group(2), m.group(3)


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith(".class") or name.endswith(".kotlin_module"):
                jar.extract(name, dest)


def fix_res(res):
    # aapt v1 reads none of these newer forms.
    for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")', r"\1\2", new)
        new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        if "/layout" in path:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            symbols[(rtype, name)] = (kind, value)
    return symbols


def write_r(package, entries, app):
    types = {}
    for rtype, name in entries:
        if (rtype, name) in app:
            types.setdefault(rtype, []).append((name,) + app[(rtype, name)])
    out = ["package %s;" % package, "public final class R {"]
    for rtype in sorted(types):
        out.append("  public static final class %s {" % rtype)
        for name, kind, value in types[rtype]:
            if kind == "int[]":
                value = "new int[]" + value
            out.append("    public static %s %s = %s;" % (kind, name, value))
        out.append("  }")
    out.append("}")
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(out) + "\n")


def main():
    shutil.rmtree(AAR_DIR, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libraries = {}
    res_dirs = []
    for artifact, scope, path in aars():
        folder = os.path.join(AAR_DIR, artifact)
        with zipfile.ZipFile(path) as aar:
            aar.extractall(folder)
        dest = os.path.join(TARGET, "test-aar-classes" if scope == "test" else "classes")
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, dest)
        if scope == "test":
            continue
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs += ["-S", res]
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        rtxt = os.path.join(folder, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            libraries.setdefault(package, set()).update(read_symbols(rtxt).keys())
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
                    "-S", os.path.join(ROOT, "src/main/res")] + res_dirs +
                   ["-J", GEN, "--output-text-symbols", TARGET,
                    "-F", os.path.join(TARGET, "resources.ap_")], check=True)
    app = read_symbols(os.path.join(TARGET, "R.txt"))
    for package, entries in libraries.items():
        write_r(package, sorted(entries), app)


if __name__ == "__main__":
    sys.exit(main())
