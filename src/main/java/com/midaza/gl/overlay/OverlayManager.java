package com.midaza.gl.overlay;

/**
 * 浮层管理器接口
 *
 * @param <T> 浮层容器类型
 */
public interface OverlayManager<T> {

    /**
     * 添加浮层元素
     *
     * @param cell 元素
     * @return 0:执行成功；其他:执行失败
     */
    int addCell(OverlayCell cell);

    /**
     * 刷新浮层元素的定位
     */
    void refresh();

    /**
     * 设置浮层的容器
     *
     * @param container 浮层元素的父容器
     */
    void setContainer(T container);

    /**
     * 删除浮层元素
     *
     * @param cell 元素
     * @return 0:执行成功；其他:执行失败
     */
    int removeCell(OverlayCell cell);

    /**
     * 资源清理
     */
    void destroy();

    /**
     * 删除所有浮层元素
     *
     * @return 0:执行成功；其他:执行失败
     */
    int removeAll();

}
