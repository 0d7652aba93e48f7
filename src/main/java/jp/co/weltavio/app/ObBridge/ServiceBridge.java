/*
 * Implements the stub interface by forwarding each call to the communication service, through
 * either an instance method or a static helper that takes the service. Listener registration goes
 * to the service's callbacks, and the rest of the state stays in the service. Two calls change the
 * service's launchedFlag counter directly instead of delegating.
 */
package jp.co.weltavio.app.ObBridge;

import jp.co.weltavio.app.ObBridge.data.ObBridgeEvData;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineDataList;
import jp.co.weltavio.app.ObBridge.data.ObBridgeOfflineInfo;

final class ServiceBridge extends IObBridgeStub {
    final ObBridgeCommunicationService service;

    ServiceBridge(ObBridgeCommunicationService svc) {
        this.service = svc;
    }

    @Override
    public final void applyEnableMask(int[] values) { this.service.applyEnableMask(values); }
    @Override
    public final void clearOfflineData() { this.service.clearOfflineData(); }
    @Override
    public final void clearStringSetting(String key) { ObBridgeCommunicationService.clearStringSetting(this.service, key); }
    @Override
    public final void closeDriver() { this.service.releaseDriver(); }
    /**
     * The battery receiver can also trigger a connection, once charging starts.
     */
    @Override
    public final void connect() { this.service.connect(); }
    @Override
    public final void connectOffline() { this.service.connectOffline(); }
    @Override
    public final void disconnect() { ObBridgeCommunicationService.disconnect(this.service); }
    /**
     * Increments the launched counter. While it is above zero, the communication thread stays idle
     * after a link ends instead of stopping, and the battery receiver may reconnect.
     */
    @Override
    public final void flushDriver() { this.service.launchedFlag++; }
    @Override
    public final void initOfflineData() { this.service.initOfflineData(); }
    @Override
    public final void startDriver() { this.service.startDriver(); }
    @Override
    public final void pauseDriver() { this.service.pauseDriver(); }
    @Override
    public final void registerListener(IObBridgeLib listener) { this.service.callbacks.register(listener); }
    @Override
    public final void restartDriver() { this.service.resetDriver(); }
    @Override
    public final void resumeDriver() { this.service.resumeDriver(); }
    @Override
    public final void resetConnection() { ObBridgeCommunicationService.resetConnection(this.service); }
    /**
     * Decrements the launched counter. When it reaches zero, the communication thread stops
     * communication after the next link ends, unless it reconnects automatically.
     */
    @Override
    public final void resetDriver() { this.service.launchedFlag--; }
    @Override
    public final void saveAutoStartTarget(String appName, String packageName, String className) { this.service.saveAutoStartTarget(appName, packageName, className); }
    @Override
    public final void saveOfflineSendFlag(String key, boolean value) { this.service.saveOfflineSendFlag(key, value); }
    @Override
    public final void sendBackupRecord(int category, int event, int distance, int type, int[] mask, int value) { this.service.sendBackupRecord(category, event, distance, type, mask, value); }
    @Override
    public final void sendMeasurement(int code, int seconds) { this.service.sendMeasurement(code, seconds); }
    @Override
    public final void sendRecord(int category, int event, int distance, int type, int[] mask, int value) { this.service.sendRecord(category, event, distance, type, mask, value); }
    @Override
    public final void setDistanceValue(int value) { this.service.setDistanceValue(value); }
    @Override
    public final void setFuelValue(int value) { this.service.setFuelValue(value); }
    @Override
    public final void setLastMessage(String msg) { this.service.setLastMessage(msg); }
    /**
     * The address set here is the one the communication thread passes to getRemoteDevice, so it
     * must be set before connecting.
     */
    @Override
    public final void setDeviceAddress(String address) { ObBridgeCommunicationService.setDeviceMacAddress(this.service, address); }
    @Override
    public final void setProtocol(int protocol) { ObBridgeCommunicationService.setProtocol(this.service, protocol); }
    @Override
    public final void setMask(int mask) { ObBridgeCommunicationService.setMask(this.service, mask); }
    @Override
    public final void setMask2(String mask) { ObBridgeCommunicationService.setMask2(this.service, mask); }
    @Override
    public final void stopProtocol() { this.service.stopProtocol(); }
    @Override
    public final void storeIntSetting(String key, int value) { this.service.storeIntSetting(key, value); }
    @Override
    public final void storeStringSetting(String key, String value) { this.service.storeStringSetting(key, value); }
    @Override
    public final void unregisterListener(IObBridgeLib listener) { this.service.callbacks.unregister(listener); }

    @Override
    public final int getSpeedValue() { return this.service.getSpeedValue(); }
    @Override
    public final int getFuelValue() { return this.service.getFuelValue(); }
    @Override
    public final ObBridgeOfflineDataList getOfflineDataList() { return this.service.getOfflineDataList(); }
    @Override
    public final ObBridgeOfflineInfo getOfflineInfo() { return this.service.getOfflineInfo(); }
    @Override
    public final int getProtocol() { return this.service.getProtocol(); }
    @Override
    public final int getLaunchedFlag() { return this.service.getLaunchedFlag(); }
    @Override
    public final ObBridgeEvData getEventData() { return ObBridgeCommunicationService.getEventData(this.service); }
    @Override
    public final String getAutoStartPackageName() { return this.service.getAutoStartPackageName(); }
    @Override
    public final String getAutoStartClassName() { return this.service.getAutoStartClassName(); }
    @Override
    public final String getDeviceAddress() { return this.service.getDeviceMacAddress(); }
    @Override
    public final String getLastDeviceName() { return ObBridgeCommunicationService.getLastDeviceName(this.service); }
    @Override
    public final int getDistanceValue() { return this.service.getDistanceValue(); }
    @Override
    public final int[] getEnableMask() { return this.service.getEnableMask(); }
    @Override
    public final int getParamValue(int key) { return ObBridgeCommunicationService.getParamValue(this.service, key); }
    @Override
    public final int getIntSetting(String key) { return this.service.getIntSetting(key); }
    @Override
    public final boolean getBooleanSetting(String key) { return this.service.getBooleanSetting(key); }
    @Override
    public final int getMask() { return this.service.getMask(); }
    @Override
    public final String getStringSetting(String key) { return this.service.getStringSetting(key); }
    @Override
    public final String getLastMessage() { return this.service.getLastMessage(); }
    /**
     * The communication thread sets state 1 during an attempt and 0 after a failure, and it keeps
     * reading while the state is 1, 2 or 3.
     */
    @Override
    public final int getConnectionState() { return this.service.getConnectionState(); }
    @Override
    public final int getPendingMode() { return this.service.getPendingMode(); }
    @Override
    public final String getMask2() { return this.service.getMask2(); }
    @Override
    public final String getAutoStartAppName() { return this.service.getAutoStartAppName(); }
}
