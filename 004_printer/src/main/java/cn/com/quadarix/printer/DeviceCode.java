/*
 * Defines the device status codes, each a fixed number paired with a Chinese message that callers
 * read through the two getters; negative numbers are used for the disconnect-side events and zero
 * or positive ones for the connect side.
 */
package cn.com.quadarix.printer;

/**
 * 设备状态码
 */

public enum DeviceCode {
    // ------ < disconnect > ------/
    // 查询设备结束
    DiscoveryFinish(-408, "查询设备结束"),

    // 设备断开连接
    ErrorDisconnect(-400, "设备断开连接"),

    // 打开设备出错
    ErrorOpen(-406, "打开设备出错"),

    // 配对出错
    ErrorParing(-102, "配对出错"),

    // 取消配对
    CancelParing(-101, "取消配对"),

    // ------ < connect > ------/
    // 查询到设备
    AddDevice(0, "查询到设备"),

    // 打开设备成功
    Opened(200, "打开设备成功"),

    // 正在打开设备
    Opening(202, "正在打开设备"),
    ;

    private int mCode;
    private String mMsg;

    DeviceCode(int code, String msg) {
        this.mCode = code;
        this.mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }
}
