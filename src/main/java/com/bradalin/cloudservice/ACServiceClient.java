/*
 * Sends one ACMsg as an HTTP POST on an AsyncTask worker thread and delivers the parsed reply or
 * an ACException to a listener on the UI thread. doInBackground runs postData, which builds the
 * URL, prepares the body and the query string, sets the context headers and posts. A 200 reply is
 * turned into an ACMsg by parseClientResp. Any other outcome is stored in the error field, which
 * onPostExecute reads after postData returns. Because req and error are instance state changed
 * during the call, each instance serves exactly one request.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTP协议客户端引擎
 * 
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {

	private static final String TAG = "ACServiceClient";
	
	private ACMsg req;
	/**
	 * Stays null unless postData hits a failure path; onPostExecute reports it only when it is
	 * set.
	 */
	private ACException error = null;
	private ACMsgListener listener;
	private String serviceName;
	private int serviceVersion;
	private String routerAddr;

	public ACServiceClient(String serviceName, int serviceVersion, String routerAddr, ACMsg req, ACMsgListener listener) {
		this.req = req;
		this.listener = listener;
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;
		this.routerAddr = routerAddr;
	}
	
	private String getFullUrl(String serviceName, int serviceVersion, String routerAddr) {
		return "http://" + routerAddr + "/" + serviceName + "/v" + serviceVersion + "/" + req.getName();
	}
	
	@Override
	protected ACMsg doInBackground(Void... params) {
		return postData();
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(ACMsg result) {

		// The two callbacks are checked separately; a successful postData returns before error can
		// be set, so at most one of them fires.
		if (result != null) {
			listener.finish(result);
		}
		if (error != null) {
			listener.error(error);
		}
	}

	// 向服务器提交信息
	public ACMsg postData() {
		
		String url = getFullUrl(serviceName, serviceVersion, routerAddr);

		String contentType = req.getPayloadFormat();
		LogUtil.d(TAG, contentType);

		int length = req.getPayloadSize();

		byte[] body = req.getPayload();

		// A null format means the message has no raw payload, so its own key/value content is
		// marshalled and written back into req as an x-zc-object payload.
		if (contentType == null) {
			try {
				body = ACObjectMarshaller.marshal(req);
			} catch (Exception e) {
				error = new ACException(ACException.MARSHAL_ERROR, e.getMessage());
				return null;
			}
			contentType = "application/x-zc-object";
			// The length is replaced so that X-Zc-Content-Length matches the marshalled bytes
			// rather than the old payload size.
			length = body.length;
			req.setPayload(body, contentType);
		}

		// Only these three exact format strings are sent; any other non-null format goes to the
		// WRONG_PAYLOAD_FORMAT branch at the end.
		if (contentType != null
				&& (contentType.equals("application/octet-stream")
						|| contentType.equals("application/x-zc-object") || contentType
							.equals("text/json"))) {

			if (contentType.equals("application/octet-stream")) {
				// A stream payload is read fully into memory and then closed; if there is no
				// stream either, body stays null and the POST carries no entity.
				if (body == null) {
					InputStream is = req.getStreamPayload();
					if (is != null) {
						try {
							body = ACUtils.inToBytes(is);
							req.closeStreamPayload();
						} catch (Exception e1) {
							error = new ACException(ACException.INTERNAL_ERROR, e1.toString());
							return null;
						}
					}
				}
				
				// In octet-stream mode the body is raw bytes, so the message's key/values travel
				// in the query string instead, e.g. keys a=1 and b="x y" become "?a=1&b=x+y", in
				// the set's iteration order, with only the values URL-encoded.
				Set<String> keys = req.getKeys();
				if (!keys.isEmpty()) {
					url += '?';
					for (Iterator<String> i = keys.iterator(); i.hasNext();) {
						String key = i.next();
						String value = req.get(key).toString();
						try {
							value = URLEncoder.encode(value, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
						if (i.hasNext()) {
							url += key + '=' + value + '&';
						} else {
							url += key + '=' + value;
						}
					}
				}
			}

			LogUtil.d(TAG, url);
			if (req.getKeys().size() > 0){
				LogUtil.d(TAG, req.toString());
			}

			BasicHttpParams httpParams = new BasicHttpParams();
			// The configured timeouts are treated as seconds and converted to the milliseconds the
			// HTTP parameters expect.
			HttpConnectionParams.setConnectionTimeout(httpParams, ACConfiguration.CONNECT_TIMEOUT*1000);
			HttpConnectionParams.setSoTimeout(httpParams, ACConfiguration.SOCKET_TIMEOUT*1000);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost post = new HttpPost(url);
			ACMsg resMsg = null;
			try {
				// A null or empty body sends a POST with no entity, but the content headers are
				// still set.
				if (body != null && body.length > 0) {
					post.setEntity(new ByteArrayEntity(body));
				}

				post.setHeader("Content-Type", contentType);
				post.setHeader("X-Zc-Content-Length", String.valueOf(length));

				// Each context header is sent only when its value is non-null. The signature value
				// is masked in the log line.
				if (req.getContext() != null){
					if (req.getContext().getMajorDomain() != null){
						post.setHeader("X-Zc-Major-Domain", req.getContext().getMajorDomain());
						LogUtil.d("ACHeader", "X-Zc-Major-Domain:" + req.getContext().getMajorDomain());
					}
					if (req.getContext().getMajorDomainId() != null){
						post.setHeader("X-Zc-Major-Domain-Id", String.valueOf(req.getContext().getMajorDomainId()));
						LogUtil.d("ACHeader", "X-Zc-Major-Domain-Id:" + req.getContext().getMajorDomainId());
					}
					if (req.getContext().getSubDomain() != null){
						post.setHeader("X-Zc-Sub-Domain", req.getContext().getSubDomain());
						LogUtil.d("ACHeader", "X-Zc-Sub-Domain:" + req.getContext().getSubDomain());
					}
					if (req.getContext().getTraceId() != null){
						post.setHeader("X-Zc-Trace-Id", req.getContext().getTraceId());
						LogUtil.d("ACHeader", "X-Zc-Trace-Id:" + req.getContext().getTraceId());
					}
					if (req.getContext().getTraceStartTime() != null){
						post.setHeader("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
						LogUtil.d("ACHeader", "X-Zc-Trace-Start-Time:" + req.getContext().getTraceStartTime());
					}
					if (req.getContext().getTimestamp() != null){
						post.setHeader("X-Zc-Timestamp", req.getContext().getTimestamp());
						LogUtil.d("ACHeader", "X-Zc-Timestamp:" + req.getContext().getTimestamp());
					}
					if (req.getContext().getTimeout() != null){
						post.setHeader("X-Zc-Timeout", req.getContext().getTimeout());
						LogUtil.d("ACHeader", "X-Zc-Timeout:" + req.getContext().getTimeout());
					}
					if (req.getContext().getNonce() != null){
						post.setHeader("X-Zc-Nonce", req.getContext().getNonce());
						LogUtil.d("ACHeader", "X-Zc-Nonce:" + req.getContext().getNonce());
					}
					if (req.getContext().getUserId() != null){
						post.setHeader("X-Zc-User-Id", req.getContext().getUserId());
						LogUtil.d("ACHeader", "X-Zc-User-Id:" + req.getContext().getUserId());
					}
					if (req.getContext().getSignature() != null){
						post.setHeader("X-Zc-User-Signature", req.getContext().getSignature());
						LogUtil.d("ACHeader", "X-Zc-User-Signature:***");
					}
					if (req.getContext().getOs() != null){
						post.setHeader("X-Zc-Device-OS", req.getContext().getOs());
						LogUtil.d("ACHeader", "X-Zc-Device-OS:" + req.getContext().getOs());
					}
					if (req.getContext().getVersion() != null){
						post.setHeader("X-Zc-Device-Version", req.getContext().getVersion());
						LogUtil.d("ACHeader", "X-Zc-Device-Version:" + req.getContext().getVersion());
					}
					if (req.getContext().getAppName() != null){
						post.setHeader("X-Zc-Device-Name", req.getContext().getAppName());	//应用名称
						LogUtil.d("ACHeader", "X-Zc-Device-Name:" + req.getContext().getAppName());
					}
					if (req.getContext().getDeviceID() != null){
						post.setHeader("X-Zc-Device-ID", req.getContext().getDeviceID());	//设备号
						LogUtil.d("ACHeader", "X-Zc-Device-ID:" + req.getContext().getDeviceID());
					}
				}

				HttpResponse resp = client.execute(post);
				// Only status 200 counts as success; any exception thrown while parsing is caught
				// below and reported as INTERNAL_ERROR.
				if (resp.getStatusLine().getStatusCode() == 200) {
					return resMsg = parseClientResp(resp);
				} else {
					int errorCode = resp.getStatusLine().getStatusCode();
					String errorMessage = null;
					// A 500 gets a fixed message; for other statuses the response body is read as
					// text with the platform default charset.
					if (errorCode == 500){
						errorMessage = "Internal Error";
					}else{
						errorMessage = new String(ACUtils.inToBytes(resp.getEntity().getContent()));
					}
					LogUtil.d(TAG, "errorCode:"+resp.getStatusLine().getStatusCode() + "  errorMessage:"+errorMessage);
					error = new ACException(errorCode, errorMessage);
				}
			}catch (ConnectTimeoutException e){
				// Connect and read timeouts both map to TIMEOUT with different messages, socket
				// failures map to INTERNET_ERROR, and everything else maps to INTERNAL_ERROR.
				error = new ACException(ACException.TIMEOUT, "connect timeout");
			}catch (SocketTimeoutException e){
				error = new ACException(ACException.TIMEOUT, "request timeout");
			}catch (SocketException e){ //这里没有处理网络是否有连接，只是抛出来的异常
				error = new ACException(ACException.INTERNET_ERROR, "internet error");
			} catch (Exception e) {
				error = new ACException(ACException.INTERNAL_ERROR, e.toString());
			} finally {
				// A stream payload is read from the open connection after this returns.
				if (resMsg == null || resMsg.getStreamPayload() == null) {
					// Every failure path leaves resMsg null, so only a successful reply that holds
					// a stream payload keeps the client open.
					client.getConnectionManager().shutdown();
				}
			}
		} else {
			// Reached for any non-null format outside the three accepted ones.
			error = new ACException(
					ACException.WRONG_PAYLOAD_FORMAT,
					"wrong request payload format");
		}

		// All failure paths end here, and the caller learns the cause only through the error
		// field.
		return null;
	}

	/**
	 * Builds the reply message from the response headers and entity, and throws on a missing name,
	 * an unknown format or an empty body.
	 */
	private ACMsg parseClientResp(HttpResponse resp) throws Exception {
		ACMsg msg = new ACMsg();
		Header[] headers = resp.getAllHeaders();
		String msgName = null;
		// Header names are compared in lower case. X-Zc-Msg-Name supplies the message name, and if
		// it repeats the last one wins. Headers prefixed x-zc-msg-attr_ become string attributes
		// with the prefix stripped, e.g. "X-Zc-Msg-Attr_Count: 3" becomes key "count" with value
		// "3".
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().toLowerCase().equals("x-zc-msg-name")) {
				msgName = headers[i].getValue();
			} else if (headers[i].getName().toLowerCase().startsWith("x-zc-msg-attr_")) {
				msg.put(
						headers[i].getName().toLowerCase().substring(
								"x-zc-msg-attr_".length()),
						headers[i].getValue());
			}
			LogUtil.d(TAG, "header:[name:"+headers[i].getName()+"---value:"+headers[i].getValue()+"]");
		}
		LogUtil.d(TAG, "msgName:" + msgName);
		// An absent or empty name makes the whole reply fail.
		if (msgName == null || msgName.equals("")) {
			throw new Exception("no msg name");
		}
		msg.setName(msgName);

		// The content type must match exactly, so a value with a parameter such as "text/json;
		// charset=utf-8" is rejected.
		String payloadFormat = resp.getEntity().getContentType().getValue();
		if (payloadFormat == null
				|| !(payloadFormat.equals("application/octet-stream")
						|| payloadFormat.equals("application/x-zc-object") || payloadFormat
							.equals("text/json"))) {
			throw new Exception("invalid payloadFormat");
		}
		LogUtil.d(TAG, "payloadFormat:" + payloadFormat);

		// A declared length of 0 gives octet-stream replies an empty stream payload and other
		// formats no payload at all. An unknown length of -1 takes the else branch and is read in
		// full.
		if (resp.getEntity().getContentLength() == 0) {
			LogUtil.d(TAG, "content length:0");
			if (payloadFormat.equals("application/octet-stream")) {
				msg.setStreamPayload(null, 0);
			}
		} else {
			InputStream is = resp.getEntity().getContent();
			if (is == null) {
				throw new Exception("invalid payload");
			}
			// The threshold is 10240 * 1024 = 10,485,760 bytes; larger octet-stream bodies are
			// handed over as a live stream on the open connection instead of being buffered.
			if ((resp.getEntity().getContentLength() > 10240 * 1024)
					&& payloadFormat.equals("application/octet-stream")) {
				msg.setStreamPayload(is, (int) resp.getEntity().getContentLength());
			} else {
				byte[] body = ACUtils.inToBytes(is);
				if (body == null || body.length == 0) {
					throw new Exception("invalid payload");
				}
				LogUtil.d(TAG, "payload:" + new String(body));
				LogUtil.d(TAG, "setPayload");
				msg.setPayload(body, payloadFormat);
				// An x-zc-object payload is also unmarshalled into the message's key/values, after
				// the raw bytes are stored.
				if (payloadFormat.equals("application/x-zc-object")) {
					LogUtil.d(TAG, "start-unmarshal");
					ACObjectMarshaller.unmarshal(msg, body);
				}
				// An error reply is given a default error text, so its "error" value is never null
				// or empty.
				if (msg.isErr()) {
					String errorMsg = (String) msg.get("error");
					if (errorMsg == null || errorMsg.length() == 0) {
						msg.put("error", "internal error:no errorMsg");
					}
				}
			}
		}
		return msg;
	}
}
