package com.belmerel.module.daouvp;

import android.view.View;
import android.view.WindowManager;

/**
 * Singleton that remembers one window manager and one view. addWindowmanagerView only records the
 * view and does not add it to the window.
 */
public class PopupManager {

    private PopupManager() {
    }

    private WindowManager mWindowManager = null;
    //윈도우매니저가 추가한 뷰를 담을 변수
    private View mView = null;


    public static PopupManager shared = new PopupManager();

    public void setWindowManager(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    public void addWindowmanagerView(View view){
        mView = view;
    }

    public void deleteWindowmanagerView() {
        if (mWindowManager == null || mView == null)
            return;

        // The view is removed only while shown, and mView keeps its reference either way.
        if (mView.isShown()) {
            //이 뷰를 윈도우매니저에서 삭제한다.
            mWindowManager.removeView(mView);
        }
    }

}
