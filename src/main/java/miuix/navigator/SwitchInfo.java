package miuix.navigator;

/**
 * 存储页面切换时候的page信息
 */

abstract class SwitchInfo {
}
