package miuix.navigator;

/**
 * 导航状态变化监听器
 */
public interface Navigator$NavigatorStateListener {
}
