package com.belmerel.module.daouvp

import android.content.Context

/**
 * 앱 잠금 비밀번호. Kept in its own preferences file, apart from "Password", which holds the
 * settings password.
 */
class AppLock(context: Context) {

    private val pref = context.getSharedPreferences("AppLock", Context.MODE_PRIVATE)

    fun setPassLock(password: String) {
        pref.edit().putString("passlock", password).apply()
    }

    fun removePassLock() {
        pref.edit().remove("passlock").apply()
    }

    fun isPassLockSet(): Boolean {
        return pref.contains("passlock")
    }

    /**
     * False while no code is set.
     */
    fun checkPassLock(password: String): Boolean {
        return isPassLockSet() && pref.getString("passlock", "") == password
    }
}
