package cn.com.quadarix.printer;

public enum SettingType {
    printNum,//打印数量

    printRange,//打印范围 -- 整页/自定义

    printSimulation,//预览图输出的标志位

    printPage,//选择打印第几页

    printResolution;
}
