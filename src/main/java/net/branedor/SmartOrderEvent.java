package net.branedor;

/**
 * 定义事件。这个类中列出了所有会在系统中使用到的事件。
 */
public enum SmartOrderEvent
{
	/**
	 * Each value keys its own listener table in SmartLobbyClient; listeners always receive the
	 * payload as a JsonObject.
	 */
	onDisplayLogin,//该显示设备登录成功
	onCloseSocket,//socket连接断开
	onDisplayBind,//服务器发来的绑定请求
	onDisplayBindSuccess,//绑定成功，服务器返回的消息
	onDisplayShow,//控制该显示设备进入相应模式
	onDisplayMemberDialog,//切换到Member前端展示界面
	onDisplayMemberQueryResult,//Member查询结果返回
	onDisplayChangeDialog,//服务器发来的切换界面消息
	onDisplayMemberAdd, //新增Member的结果返回
	onHeartbeat//发送心跳包的消息返回到前端
}
