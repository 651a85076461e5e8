/*
 * Holds only the four run-mode constants and an empty navigation-state listener interface; nothing
 * here acts on them.
 */
package miuix.navigator;

public abstract class Navigator {
    /**
     * 应用的运行模式
     */
    public enum Mode {
        /**
         * 紧凑模式
         */
        C,

        /**
         * 非紧凑模式
         */
        NC,

        /**
         * 大屏紧凑模式
         */
        LC,

        /**
         * 大屏非紧凑模式
         */
        NLC,
    }

    /**
     * 导航状态变化监听器
     */
    public interface NavigatorStateListener {
    }
}
