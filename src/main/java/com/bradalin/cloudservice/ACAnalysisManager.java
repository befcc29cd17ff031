/*
 * Records analytics events by building a JSON payload, wrapping it in an ACMsg named
 * "write?collection=<collection>" and sending it to the query engine service through
 * ACServiceClient on the AsyncTask thread pool. writeAppEvent logs app operations without
 * requiring login and adds the user id only when one is stored. writeControlEvent needs a
 * logged-in account and logs a device id with a command. Both report through VoidCallback, and
 * both depend on AC.init having set AC.context, AC.majorDomain and AC.majorDomainId.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Build;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAnalysisMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.utils.DeviceUtil;
import com.bradalin.utils.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ACAnalysisManager implements ACAnalysisMgr {
    public static final String TAG = ACAnalysisManager.class.getSimpleName();

    @Override
    public void writeAppEvent(String opType, final VoidCallback callback) {
        // An empty opType fails synchronously with INVALID_PARAMETERS and nothing is sent. A null
        // opType throws NullPointerException instead.
        if (opType.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
        	final ACMsg msg = new ACMsg();
            // The context uses the three-argument constructor with an empty string as its second
            // argument. writeControlEvent uses the two-argument form.
            ACContext ctx = new ACContext(AC.majorDomain, "", PreferencesUtils.getLong(AC.context,ACConfiguration.KEY_USERID));
            ctx.setMajorDomainId(AC.majorDomainId);
            msg.setContext(ctx);
            // Produces the name "write?collection=app_operate", which selects the target
            // collection.
            msg.setName(getName("app_operate"));
            ACObject data = new ACObject();
            ACObject event = new ACObject();
            event.put("timestamp", getUTCTime());
            data.put("event", event);
            data.put("uuid", DeviceUtil.getID());
            ACObject app = new ACObject();
            app.put("name", DeviceUtil.getAppName());
            app.put("os", "android");
            app.put("version", DeviceUtil.getVersion());
            data.put("app", app);
            data.put("op", opType);
            ACObject mobile = new ACObject();
            mobile.put("model", Build.MODEL);
            data.put("mobile", mobile);
            // The uid field is added only when the stored id is greater than 0, so events from
            // users who are not logged in carry no uid.
            if(PreferencesUtils.getLong(AC.context,ACConfiguration.KEY_USERID,-1L)>0){
                data.put("uid", PreferencesUtils.getLong(AC.context,ACConfiguration.KEY_USERID));
            }
            try {
                // If marshalling fails, the callback gets MARSHAL_ERROR and the method returns
                // before any client is created.
                msg.setPayload(ACObjectMarshaller.marshal(data), "text/json");
            }catch (Exception e) {
                callback.error(new ACException(ACException.MARSHAL_ERROR, e));
                return;
            }
            // Sent to the query engine name, version and address from ACConfiguration, not to the
            // router used by AC.sendToService. An error response becomes an ACException with its
            // code and its "error" string.
            ACServiceClient client = new ACServiceClient(ACConfiguration.QUERYENGINE_SERVICE_NAME, ACConfiguration.QUERYENGINE_SERVICE_VERSION, ACConfiguration.getQueryEngineAddr(), msg, new ACMsgListener() {
		        @Override
		        public void finish(ACMsg rspMsg) {
		            if (rspMsg.isErr()) {
		                callback.error(new ACException(rspMsg.getErrCode().intValue(), rspMsg.getString("error")));
		            } else {
		                callback.success();
		            }
		        }

		        @Override
		        public void error(ACException e) {
		            callback.error(e);	
		        }
		    });
		    client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void writeControlEvent(long deviceId, String cmd, final VoidCallback callback) {
        if (cmd.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        } else {
            // Login is judged by accountMgr().isLogin(), not by the stored-id check that
            // AC.sendToService uses.
            if(!AC.accountMgr().isLogin()){
                callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            }else {
            	final ACMsg msg = new ACMsg();
                ACContext ctx = new ACContext(AC.majorDomain, PreferencesUtils.getLong(AC.context,ACConfiguration.KEY_USERID));
                ctx.setMajorDomainId(AC.majorDomainId);
                msg.setContext(ctx);
                msg.setName(getName("device_operate"));
                ACObject data = new ACObject();
                ACObject eventACObject = new ACObject();
                eventACObject.put("timestamp",getUTCTime());
                data.put("event",eventACObject);
                // The device id and user id go at the top level, and the command goes inside the
                // "op" object.
                data.put("did",deviceId);
                data.put("uid",PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID));
                ACObject opACObject = new ACObject();
                opACObject.put("type","app");
                // In this code the scenario is always "local" and the type always "app".
                opACObject.put("scenario","local");
                opACObject.put("cmd",cmd);
                data.put("op", opACObject);
                ACObject appACObject = new ACObject();
                appACObject.put("os","android");
                appACObject.put("version", DeviceUtil.getVersion());
                appACObject.put("name", DeviceUtil.getAppName());
                data.put("app",appACObject);
                try {
                    msg.setPayload(ACObjectMarshaller.marshal(data), "text/json");
                }catch (Exception e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e));
                    return;
                }
                ACServiceClient client = new ACServiceClient(ACConfiguration.QUERYENGINE_SERVICE_NAME, ACConfiguration.QUERYENGINE_SERVICE_VERSION, ACConfiguration.getQueryEngineAddr(), msg, new ACMsgListener() {
		            @Override
		            public void finish(ACMsg rspMsg) {
		                if (rspMsg.isErr()) {
		                    callback.error(new ACException(rspMsg.getErrCode().intValue(), rspMsg.getString("error")));
		                } else {
		                    callback.success();
		                }
		            }
		
		            @Override
		            public void error(ACException e) {
		                callback.error(e);	
		            }
		        });
		        client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * For example, "device_operate" gives "write?collection=device_operate".
     */
    private String getName(String collection) {
        return "write?collection=" + collection;
    }

    /**
     * 当前时间换算为UTC
     * @return 带+0000后缀的utc时间字符串
     */
    private String getUTCTime(){
        // Subtracts the zone and DST offsets from the current instant and then formats it in the
        // default zone, so the printed wall-clock time is UTC. For example, 10:00:00.000 local
        // time at UTC+8 with no DST loses 28,800,000 ms and prints as 02:00:00.000+0000.
        Calendar cal = Calendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(cal.getTimeInMillis()))+"+0000";
    }
}
