/*
 * Pairs each device event with a numeric status code and a Chinese message; negative codes mark
 * errors, cancelled pairing or the end of discovery, while zero and above mark a found, opening or
 * opened device.
 */
package cn.com.quadarix.printer;

public enum DeviceCode {
    DiscoveryFinish(-408, "查询设备结束"),//查询设备结束
    ErrorDisconnect(-400, "设备断开连接"),//断开设备
    ErrorOpen(-406,"打开设备出错"),
    ErrorParing(-102, "配对出错"),//配对出错
    CancelParing(-101, "取消配对"),//取消配对
    AddDevice(0, "查询到设备"),//查询到设备
    Opened(200, "打开设备成功"),//打开设备成功
    Opening(202, "正在打开设备");//正在打开设备

    private int code;
    private String msg;

    DeviceCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
