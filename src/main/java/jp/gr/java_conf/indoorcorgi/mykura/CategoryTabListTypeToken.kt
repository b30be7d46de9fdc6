package jp.gr.java_conf.indoorcorgi.mykura

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Gsonで使うArrayList<CategoryTab>のTypeToken
 */
class CategoryTabListTypeToken : TypeToken<ArrayList<CategoryTab>>()
