/*
 * The kinds a Projo can carry; DefaultProjo's no-argument constructor uses DATA.
 */
package cn.yf.tecw501.data;

/**
 * 类型枚举（根台端的数据类型）
 */
public enum ProjoType {

    NON,
    CONTROL,
    DATA,
    LIST,
    SERVICE,
    CMD,
}
