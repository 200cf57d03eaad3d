/*
 * Collects a four-digit passcode on a custom keypad and, depending on the integer "type" extra of
 * the launching intent (default 1), sets, removes, changes or verifies the app lock through
 * AppLock. Every key press goes to one shared click listener, which writes the digit into the
 * focused box and moves focus to the next box, or clears or erases boxes. Once all four boxes hold
 * text, inputType reads the joined digits and either finishes with a result or clears the boxes
 * for the next stage. The fields oldPwd and changePwdUnlock carry state between those stages
 * within one activity instance.
 */
package com.belmerel.module.daouvp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/**
 * 앱 비밀번호
 */

class AppPassWordActivity : AppCompatActivity() {

    /**
     * Holds the first entry of a new passcode until the confirming entry is typed; the empty
     * string means no first entry has been taken yet.
     */
    private var oldPwd = ""
    /**
     * Becomes true in type 3 once the current passcode has been verified, so the next full entries
     * are taken as the new passcode.
     */
    private var changePwdUnlock = false
    lateinit var etPasscode1: EditText
    lateinit var etPasscode2: EditText
    lateinit var etPasscode3: EditText
    lateinit var etPasscode4: EditText
    lateinit var btn0: Button
    lateinit var btn1: Button
    lateinit var btn2: Button
    lateinit var btn3: Button
    lateinit var btn4: Button
    lateinit var btn5: Button
    lateinit var btn6: Button
    lateinit var btn7: Button
    lateinit var btn8: Button
    lateinit var btn9: Button
    lateinit var btnErase: Button
    lateinit var btnClear: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_password)

        etPasscode1 = findViewById<EditText>(R.id.etPasscode1)
        etPasscode2 = findViewById<EditText>(R.id.etPasscode2)
        etPasscode3 = findViewById<EditText>(R.id.etPasscode3)
        etPasscode4 = findViewById<EditText>(R.id.etPasscode4)

        btn0 = findViewById<Button>(R.id.btn0)
        btn1 = findViewById<Button>(R.id.btn1)
        btn2 = findViewById<Button>(R.id.btn2)
        btn3 = findViewById<Button>(R.id.btn3)
        btn4 = findViewById<Button>(R.id.btn4)
        btn5 = findViewById<Button>(R.id.btn5)
        btn6 = findViewById<Button>(R.id.btn6)
        btn7 = findViewById<Button>(R.id.btn7)
        btn8 = findViewById<Button>(R.id.btn8)
        btn9 = findViewById<Button>(R.id.btn9)
        btnClear = findViewById<Button>(R.id.btnClear)
        btnErase = findViewById<Button>(R.id.btnErase)

        // Clear and erase share the listener with the digits; the listener tells them apart by
        // view id.
        val listButton: Array<Button> = arrayOf(btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnClear, btnErase)
        for (b: Button in listButton) {
            b.setOnClickListener(btnListener)
        }
    }

    /**
     * Joins the four boxes in order, so digits 1, 2, 3, 4 typed into boxes one to four give
     * "1234"; an empty box adds nothing.
     */
    private fun inputedPassword(): String {
        val builder = StringBuilder()
        builder.append(etPasscode1.getText())
        builder.append(etPasscode2.getText())
        builder.append(etPasscode3.getText())
        builder.append(etPasscode4.getText())
        return builder.toString()
    }

    private val btnListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Stays -1 for clear and erase, which skips the digit-writing step below.
            var digit = -1
            when (v!!.id) {
                R.id.btn0 -> digit = 0
                R.id.btn1 -> digit = 1
                R.id.btn2 -> digit = 2
                R.id.btn3 -> digit = 3
                R.id.btn4 -> digit = 4
                R.id.btn5 -> digit = 5
                R.id.btn6 -> digit = 6
                R.id.btn7 -> digit = 7
                R.id.btn8 -> digit = 8
                R.id.btn9 -> digit = 9
                R.id.btnClear -> onClear()
                R.id.btnErase -> onDeleteKey()
            }

            val strValue: String = digit.toString()

            if (digit != -1) {
                // When the last box is focused, a new digit replaces its content and focus stays
                // there.
                if (etPasscode1.isFocused()) {
                    setEditText(etPasscode1, etPasscode2, strValue)
                } else if (etPasscode2.isFocused()) {
                    setEditText(etPasscode2, etPasscode3, strValue)
                } else if (etPasscode3.isFocused()) {
                    setEditText(etPasscode3, etPasscode4, strValue)
                } else if (etPasscode4.isFocused()) {
                    etPasscode4.setText(strValue)
                }
            }

            // 4자리 모두 입력시 완료처리
            if (etPasscode4.getText().length > 0
                    && etPasscode3.getText().length > 0
                    && etPasscode2.getText().length > 0
                    && etPasscode1.getText().length > 0) {
                // Runs on every click once all boxes are full; for types 1 to 4 each branch of
                // inputType either finishes the activity or calls onClear, so the check does not
                // fire again on the same digits.
                inputType(getIntent().getIntExtra("type", 1))
            }
        }
    }

    /**
     * Clearing the next box after moving focus there drops any digit left in it, so after an erase
     * the following box starts empty again.
     */
    private fun setEditText(currentEditText: EditText, nextEditText: EditText, strValue: String) {
        currentEditText.setText(strValue)
        nextEditText.requestFocus()
        nextEditText.setText("")
    }

    /**
     * Type 1 sets a new passcode in two entries, 2 removes the lock, 3 changes it after verifying
     * the current one, and 4 checks it; other values do nothing.
     */
    fun inputType(type: Int) {
        when (type) {
            1 -> { // 비밀번호 설정
                if (oldPwd.length == 0) {
                    Log.i("DaouVP.Wharf", "다시 한번 입력")
                    oldPwd = inputedPassword()
                    onClear()
                    Toast.makeText(getApplicationContext(), "다시 한번 입력.", Toast.LENGTH_LONG).show()
                } else if (oldPwd == inputedPassword()) {
                    Log.i("DaouVP.Wharf", "ENABLE_PASSLOCK")
                    AppLock(this).setPassLock(inputedPassword())
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // A mismatch keeps oldPwd, so the next entry is compared against the first
                    // entry again rather than restarting.
                    Log.i("DaouVP.Wharf", "비밀번호 오류")
                    onClear()
                    Toast.makeText(getApplicationContext(), "비밀번호 오류", Toast.LENGTH_LONG).show()
                }
            }

            2 -> { // 비밀번호 해제
                if (AppLock(this).isPassLockSet()) {
                    if (AppLock(this).checkPassLock(inputedPassword())) {
                        AppLock(this).removePassLock()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(getApplicationContext(), "비밀번호가 틀립니다.", Toast.LENGTH_LONG).show()
                        onClear()
                    }
                } else {
                    // With no lock set there is nothing to remove, so the caller gets
                    // RESULT_CANCELED.
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }

            3 -> { // 비밀번호 변경
                // Example: current passcode "1111" unlocks, then "2222" is stored in oldPwd, then
                // "2222" again is saved; a different second entry resets both fields and the user
                // starts over from the current passcode.
                if (AppLock(this).checkPassLock(inputedPassword()) && !changePwdUnlock) {
                    onClear()
                    changePwdUnlock = true
                    Toast.makeText(getApplicationContext(), "새로운 비밀번호입력", Toast.LENGTH_LONG).show()
                } else if(changePwdUnlock) {
                    if (oldPwd.length == 0) {
                        oldPwd = inputedPassword()
                        onClear()
                        Toast.makeText(getApplicationContext(), "새로운 비밀번호 다시입력", Toast.LENGTH_LONG).show()
                    } else if (oldPwd == inputedPassword()) {
                        AppLock(this).setPassLock(inputedPassword())
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        onClear()
                        oldPwd = ""
                        Toast.makeText(getApplicationContext(), "현재 비밀번호 다시입력", Toast.LENGTH_LONG).show()
                        changePwdUnlock = false
                    }
                } else {
                    // Reached only while changePwdUnlock is false and the current passcode check
                    // failed.
                    Toast.makeText(getApplicationContext(), "비밀번호 틀립니다", Toast.LENGTH_LONG).show()
                    changePwdUnlock = false
                    onClear()
                }
            }

            4 -> { // 시작시 비밀번호
                // A wrong entry only clears the boxes and the user may try again; only a match
                // returns RESULT_OK.
                if (AppLock(this).checkPassLock(inputedPassword())) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(getApplicationContext(), "비밀번호가 틀립니다.", Toast.LENGTH_LONG).show()
                    onClear()
                }
            }

        }
    }

    /**
     * Clears the focused box and steps focus back one box; in the first box it only clears, so
     * repeated erases walk back to box one.
     */
    private fun onDeleteKey() {
        if (etPasscode1.isFocused()) {
            etPasscode1.setText("")
        } else if (etPasscode2.isFocused()) {
            etPasscode2.setText("")
            etPasscode1.requestFocus()
        } else if (etPasscode3.isFocused()) {
            etPasscode3.setText("")
            etPasscode2.requestFocus()
        } else if (etPasscode4.isFocused()) {
            etPasscode4.setText("")
            etPasscode3.requestFocus()
        }
    }

    /**
     * Empties all boxes and returns focus to the first one, so the next digit starts a fresh
     * entry.
     */
    private fun onClear() {
        etPasscode1.setText("")
        etPasscode2.setText("")
        etPasscode3.setText("")
        etPasscode4.setText("")
        etPasscode1.requestFocus()
    }
}
