/*
 * Wraps the Umeng PushAgent for push notifications. The constructor chooses debug mode from the
 * configured mode, and init enables the agent and signals app start. The alias methods bind or
 * unbind a user id: each re-enables the agent if it was disabled, then runs the blocking PushAgent
 * call in an AsyncTask that reports to the callback from onPostExecute.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.utils.LogUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;

public class ACNotificationManager implements ACNotificationMgr {
    private PushAgent mPushAgent;

    public ACNotificationManager() {
        mPushAgent = PushAgent.getInstance(AC.context);
        //(0为测试模式,1为发布模式), 上架时一定要调为发布模式
        if (ACConfiguration.getMode() == AC.TEST_MODE) {
            mPushAgent.setDebugMode(true);
        } else {
            mPushAgent.setDebugMode(false);
        }
    }

    @Override
    public void init() {
        mPushAgent.enable();
        mPushAgent.onAppStart();
        LogUtil.d("PushAgent", "register:" + mPushAgent.isRegistered());
    }

    @Override
    public void addAlias(Long userId, final VoidCallback callback) {
        if (!mPushAgent.isEnabled()) {
            mPushAgent.enable();
        }
        // The alias is the user id in decimal, so 42 becomes "42". It is filed under a fixed alias
        // type, and removeAlias passes the same type.
        new AddAliasTask(userId.toString(), "ablecloud", callback).execute();
    }

    @Override
    public void removeAlias(Long userId, VoidCallback callback) {
        if (!mPushAgent.isEnabled()) {
            mPushAgent.enable();
        }
        new RemoveAliasTask(userId.toString(), "ablecloud", callback).execute();
    }

    @Override
    public void setMessageHandler(UHandler handler) {
        mPushAgent.setMessageHandler(handler);
    }

    @Override
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mPushAgent.setNotificationClickHandler(handler);
    }

    @Override
    public String getDeviceToken() {
        // Reads the registration id from UmengRegistrar for AC.context rather than asking
        // mPushAgent.
        return UmengRegistrar.getRegistrationId(AC.context);
    }

    @Override
    public void disableNotification() {
        if (mPushAgent.isEnabled()) {
            mPushAgent.disable();
        }
    }

    class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
        String alias;
        String aliasType;
        VoidCallback callback;

        public AddAliasTask(String alias, String aliasType, VoidCallback callback) {
            this.alias = alias;
            this.aliasType = aliasType;
            this.callback = callback;
        }

        /**
         * Runs off the main thread. Any exception is printed and turns into false, so the caller
         * gets the error callback instead of a crash.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                return mPushAgent.addAlias(alias, aliasType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread after doInBackground. A false result reports INTERNAL_ERROR with
         * a fixed message.
         */
        protected void onPostExecute(Boolean result) {
            if (result) {
                callback.success();
                LogUtil.d("PushAgent", "register:" + mPushAgent.isRegistered());
            } else {
                callback.error(new ACException(ACException.INTERNAL_ERROR,
                        "\u5a23\u8bf2\u59de\u9352\ue0a2\u6095\u6fb6\u8fab\u89e6"));
            }
        }
    }

    class RemoveAliasTask extends AsyncTask<Void, Void, Boolean> {

        String alias;
        String aliasType;
        VoidCallback callback;

        public RemoveAliasTask(String alias, String aliasType, VoidCallback callback) {
            this.alias = alias;
            this.aliasType = aliasType;
            this.callback = callback;
        }

        /**
         * Uses the same pattern as AddAliasTask to unbind the alias. A false return or an
         * exception ends in the error callback.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                return mPushAgent.removeAlias(alias, aliasType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                callback.success();
            } else {
                callback.error(new ACException(ACException.INTERNAL_ERROR,
                        "\u9352\u72bb\u6ace\u9352\ue0a2\u6095\u6fb6\u8fab\u89e6"));
            }
        }
    }
}
