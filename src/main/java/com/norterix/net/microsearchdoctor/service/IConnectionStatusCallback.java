package com.norterix.net.microsearchdoctor.service;

/**
 * 本接口用于返回当前的连接状态
 */
public interface IConnectionStatusCallback {
    /**
     * @param connectionStatus 连接状态
     * @param reason 状态信息
     */
    void connectionStatusChanged(int connectionStatus, String reason);
}
