package kd.epm.eb.formplugin.sonmodel;

/**
 * 标记接口：实现它的插件的操作受主从体系管控（操作前校验，操作后更新子体系副本的同步标志）.
 */
public interface IBgmdMainSubPlugin {
}
