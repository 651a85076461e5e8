package miuix.navigator;

/**
 * 监听管理的Fragment生命周期变化
 */
public interface NavigatorFragmentListener {
}
