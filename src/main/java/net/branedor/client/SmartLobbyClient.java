/*
 * Acts as the socket client for a display device. It sends login, heartbeat, bind and member
 * requests as RemoteCall messages. Server replies arrive through the overridden callbacks. Each
 * callback logs the JSON, turns it back into a string and hands it to dispatchEvent, which
 * reflectively calls every listener method registered for that SmartOrderEvent. SetDBAndGlobal has
 * to run before login, bind or member sends, and before any heartbeat reply arrives, because these
 * read or update the shared GlobalParam.
 */
package net.branedor.client;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.smartordersystem.smartdisplay.GlobalParam;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.branedor.SmartOrderEvent;
import net.branedor.protocols.json.RemoteCall;

public class SmartLobbyClient extends BraneDorClient {
	private static final String TAG = "Client SmartLobbyClient";
	/**
	 * Maps each event to a map from method name to listener object. Registering the same method
	 * name again for an event replaces the earlier listener, so two listeners cannot share one
	 * method name under one event.
	 */
	private Map<SmartOrderEvent, Map<String, Object>> listeners = new EnumMap<SmartOrderEvent, Map<String, Object>>(SmartOrderEvent.class);
	
	private GlobalParam theGlobalParam;
	
	/**
	 * Stores the GlobalParam that sendLogin, sendBind, sendMemberQuery, sendMemberAdd and
	 * heartbeat use for the local IP, the device id and the heart delay.
	 */
	public void SetDBAndGlobal(GlobalParam gp)
	{
		theGlobalParam = gp;
	}
	
    public SmartLobbyClient(String ip, int port) {
    	super(ip, port);
        Log.i(TAG, "connect to:" + ip + ":" + port);
    }
    
    public void sendLogin(String deviceId) {
        Log.i(TAG, "deviceId:" + deviceId);
        // The call name is repeated in the "method" field, and deviceroom is always sent empty.
        // This send runs on the caller's thread.
        RemoteCall rc = new RemoteCall("onDisplayLogin");
        rc.put("deviceid", deviceId);
        rc.put("devicetype", 15);
        rc.put("deviceroom", "");   
        rc.put("ip", theGlobalParam.getLocalIP());
        rc.put("method", "onDisplayLogin");
        Log.i(TAG, "sendLogin start");
        send(rc);
    }
    @Override
    public void onDisplayLoginSuccess(JsonObject json){
    	Log.i(TAG, "onDisplayLoginSuccess:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayLogin, json.toString());    	
    }
    
    @Override
    public void onDisplayBind(JsonObject json){
    	Log.i(TAG, "onDisplayBind:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayBind, json.toString());    	
    }
    
    public void sendBind(final int displaytype,final String devicecode,final String deviceip){
    	Log.i(TAG, "發送確認綁定的請求，displaytype:"+displaytype+";devicecode:"+devicecode+";deviceip:"+deviceip);
    	Log.i("PHPDB", "在新進程執行程序");
    	// Sends on a new thread, started on every call. The final parameters are captured by the
    	// Runnable. Any exception while building or sending is only printed, so the caller never
    	// learns of a failure.
    	Thread thread = new Thread(new Runnable(){  
  	    	public void run() {  
  	    		try {
  	    			RemoteCall rc = new RemoteCall("onBindDisplayDevice");
  	    	        rc.put("displayid", theGlobalParam.getDeviceId_2());
  	    	        rc.put("displayip", theGlobalParam.getLocalIP());
  	    	        rc.put("displaytype", displaytype);
  	    	        rc.put("devicecode", devicecode);
  	    	        rc.put("deviceip", deviceip);
  	    		
  	    			BraneDorClient.send(rc);
  	    		} catch (Exception e) {  
  	    			e.printStackTrace();  
  	    		}  
  	    	}  
  	    	});
  	    thread.start(); 
    }
    @Override
    public void onDisplayBindSuccess(JsonObject json){
    	Log.i(TAG, "onDisplayBindSuccess:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayBindSuccess, json.toString());    	
    }
    /**
     * 控制该显示设备进入相应模式
     * @param json
     */
    @Override
    public void onDisplayShow(JsonObject json){
    	Log.i(TAG, "onDisplayShow:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayShow, json.toString());     
    }
    
    public void sendHeart() {
    	Log.i(TAG, "sendHeart");
    	// Sent on the caller's thread, with a fixed heart value of "0" and directTo "main".
    	RemoteCall rc = new RemoteCall("heartbeat");
    	rc.put("heart", "0");
    	rc.put("directTo", "main");
    	rc.put("method", "heartbeat");
    	send(rc);
    }
    
    //Respond methods
    @Override
	public void heartbeat(JsonObject json) {
    	dispatchEvent(SmartOrderEvent.onHeartbeat, json.toString());
    	// Listeners run first, then the heart delay in GlobalParam is reset to 0 on each heartbeat
    	// reply.
    	theGlobalParam.setHeartdelay(0);
	}
	/**
	 * onConnect method of the socket connection
	 * @param s connection string
	 */
    @Override
    protected void onConnect(String s) {
        Log.i("connectMessage", s);
    }
    
    /**
	 * This method is called from the client when a login error is returned from the server
	 * @param json server return
	 */
	public void onLoginError(JsonObject json) {
		// Only logs the server's "error" text; no event is dispatched for a login error.
		Log.i("====onLoginError======",json.get("error").getAsString());
	}
	
    @Override
    protected void onConnectFail(Exception err) {
        Log.i("err:", err.toString());
    }
    
    @Override
    protected void onDisconnect(String message) {
        Log.i("onDisconnect", message);
        // A disconnect carries no server JSON. A fixed JSON string with stop "1" is built instead,
        // so onCloseSocket listeners receive a JsonObject like every other event.
        dispatchEvent(SmartOrderEvent.onCloseSocket, "{\"stop\":\"1\",\"directTo\":\"main\",\"method\":\"disconn\"}");
    }
    
    public void addEventListener(SmartOrderEvent type, String method, Object listener) {
        // The per-event map is created on the first registration for that event type.
        if (!listeners.containsKey(type)) {
        	listeners.put(type, new HashMap<String, Object>());
        }
        listeners.get(type).put(method, listener);
        
        Log.i(TAG, listeners.get(type).size()+"///"+method);
    }
    public void removeEventListener(SmartOrderEvent type, String method, Object listener) {
        // Removes by method name only. The listener argument is not compared, so whichever object
        // is registered under that name is dropped.
        if (listeners.containsKey(type)) {
        	listeners.get(type).remove(method);
        }
    }
    public void dispatchEvent(SmartOrderEvent type, String object) {
    	Map<String, Object> listener = listeners.get(type);
    	// No registration for the event means it is logged and discarded. A map whose entries were
    	// all removed is still non-null, so the loop below simply runs zero times.
    	if(listener==null ){
    		Log.i("SYN_DEBUG", "没有可以用的listeners" );
    		return ;
    	}
        Class<?>[] argumentTypes = { JsonObject.class };
        JsonObject jsonObject = null;
        // Each entry names a public method on its listener that takes exactly one JsonObject. For
        // example, addEventListener(onDisplayShow, "showMode", view) leads here to
        // view.showMode(json).
        for (Map.Entry<String, Object> method : listener.entrySet()) {
            Object instance = method.getValue();
            Class<?> cls = instance.getClass();
            String methodName = method.getKey();
            try {
                // The string is parsed again for each listener, so every listener gets its own
                // JsonObject. A parse failure is caught per listener and does not stop the loop.
                // Valid JSON that is not an object fails the cast and lands in the generic catch.
                jsonObject = (JsonObject)new JsonParser().parse(object);
                Object[] arguments = { jsonObject };
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter type is exactly JsonObject. A differently typed or non-public method
                // ends in one of the catches below.
                cls.getMethod(methodName, argumentTypes).invoke(instance, arguments);
            } catch (JsonParseException e)  {
            	Log.i("SYN_DEBUG", "[" + getClass().getSimpleName() + "] Server has tried to pass invalid JSON");
                System.out.println("[" + getClass().getSimpleName() + "] Server has tried to pass invalid JSON");
            } catch (NoSuchMethodException e) {
            	Log.i("SYN_DEBUG", "[" + getClass().getSimpleName() + "] The method: " + methodName + " does not exist");
                System.out.println("[" + getClass().getSimpleName() + "] The method: " + methodName + " does not exist");
            } catch (IllegalAccessException e) {
            	Log.i("SYN_DEBUG", "[" + getClass().getSimpleName() + "] The method: " + methodName + " is not accessible from this scope.");
                System.out.println("[" + getClass().getSimpleName() + "] The method: " + methodName + " is not accessible from this scope.");
            } catch (InvocationTargetException e) {
            	Log.i("SYN_DEBUG", "[" + getClass().getSimpleName() + "] The method: '" + methodName + "' reports: " + e.getTargetException().getMessage() + " in JSONObject string: " + jsonObject.toString());
                System.out.println("[" + getClass().getSimpleName() + "] The method: '" + methodName + "' reports: " + e.getTargetException().getMessage() + " in JSONObject string: " + jsonObject.toString());
            } catch (Exception e){
            	e.printStackTrace();
            }
        }
    }
	
	public void sendMemberQuery(final String email,final String membership_id,final int displayType,final int actionType){
    	Log.i(TAG, "sendMemberQuery");
    	String email_final,membership_id_final;
    	// A null email or membership id is sent as an empty string, so the JSON fields are always
    	// present.
    	email_final = email == null ? "" : email;
    	membership_id_final = membership_id == null ? "" : membership_id;
    	Log.i("PHPDB", "在新進程執行程序。");
    	// As in sendBind, the request is built and sent on a fresh thread, and exceptions are only
    	// printed.
    	Thread thread = new Thread(new Runnable(){  
  	    	public void run() {  
  	    		try {
                    RemoteCall rc = new RemoteCall("onDisplayMemberQuery");
                    rc.put("displayid", theGlobalParam.getDeviceId_2());
                    rc.put("displayip", theGlobalParam.getLocalIP());
                    rc.put("membership_id", membership_id_final);
                    rc.put("email", email_final);
                    // displayType and actionType are sent as given, with no range check.
                    rc.put("displayType", displayType);
                    rc.put("actionType", actionType);
                    BraneDorClient.send(rc);

  	    	      } catch (Exception e) {  
  	    	        e.printStackTrace();  
  	    			}  
  	    	}  
  	    	});
  	    thread.start(); 
    }
	/**
	 * Member查询结果返回
	 * @param json
	 */
	@Override
	public void onDisplayMemberQueryResult(JsonObject json) {		
		Log.i(TAG, "onDisplayMemberQueryResult:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayMemberQueryResult, json.toString());          
    }
	
	@Override
	public void onDisplayMemberDialog(JsonObject json){
		Log.i(TAG, "onDisplayMemberDialog:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayMemberDialog, json.toString());         
    }
    @Override
    public void onDisplayChangeDialog(JsonObject json){
    	Log.i(TAG, "onDisplayChangeDialog:"+ json.toString());
    	dispatchEvent(SmartOrderEvent.onDisplayChangeDialog, json.toString());        
    }
	
	public void sendMemberAdd(String phone, String email, String name, String title, String address, int displaytype) {
		Log.i(TAG, "sendMemberAdd");
		String phone_final,email_final, name_final, title_final, address_final;
		// Every text field replaces null with an empty string before the thread starts, because
		// the Runnable can only capture final or effectively final locals.
		phone_final = phone == null ? "" : phone;
		email_final = email == null ? "" : email;
		name_final = name == null ? "" : name;
		title_final = title == null ? "" : title;
		address_final = address == null ? "" : address;
		Log.i("PHPDB", "在新進程執行程序。");
    	Thread thread = new Thread(new Runnable(){  
  	    	public void run() {  
  	    		try {
                    RemoteCall rc = new RemoteCall("onDisplayMemberAdd");
                    rc.put("displayid", theGlobalParam.getDeviceId_2());
                    rc.put("displayip", theGlobalParam.getLocalIP());
                    rc.put("phone", phone_final);
                    rc.put("email", email_final);
                    rc.put("name", name_final);
                    rc.put("title", title_final);
                    rc.put("address", address_final);
                    // displaytype is sent unchanged. The display id and IP are read from
                    // GlobalParam on the worker thread at send time.
                    rc.put("displaytype", displaytype);
                    BraneDorClient.send(rc);

  	    	      } catch (Exception e) {  
  	    	        e.printStackTrace();  
  	    			}  
  	    	}  
  	    	});
  	    thread.start(); 
	}
	@Override
	public void onDisplayMemberAdd(JsonObject json){
    	Log.i(TAG, "onDisplayMemberAdd:"+ json.toString());
    	// The member-add result reaches only listeners registered for onDisplayMemberAdd, called
    	// the same way as every other event in dispatchEvent.
    	dispatchEvent(SmartOrderEvent.onDisplayMemberAdd, json.toString()); 
    }	
}
