package com.zalriza.boot.util;

import com.zalriza.boot.bean.EmptyObject;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.response.ResponseResult;

public class ResultUtil {

    private static final int SUCCESS_CODE = 0;
    private static final String SUCCESS_MESSAGE = "操作成功";

    /**
     * 请求成功，返回空对象
     *
     * @return
     */
    public static ResponseResult success() {
        return success(EmptyObject.INSTANCE);
    }

    /**
     * 请求成功，返回实际对象
     *
     * @param data
     * @param <T>
     * @return
     */
    public static <T> ResponseResult<T> success(T data) {
        return new ResponseResult<>(SUCCESS_CODE, SUCCESS_MESSAGE, data);
    }

    /**
     * 请求失败，默认错误码，自定义错误信息，返回空对象
     *
     * @param errMsg
     * @return
     */
    public static ResponseResult failure(String errMsg) {
        return failure(ErrorEnum.SYSTEM_ERROR.getErrCode(), errMsg);
    }

    /**
     * 请求失败，默认错误码，返回实际对象
     *
     * @param data
     * @param <T>
     * @return
     */
    public static <T> ResponseResult<T> failure(T data) {
        return failure("", data);
    }

    /**
     * 请求失败，自定义错误信息，默认错误码，返回实际对象
     *
     * @param errMsg
     * @param data
     * @param <T>
     * @return
     */
    public static <T> ResponseResult<T> failure(String errMsg, T data) {
        return new ResponseResult<>(ErrorEnum.SYSTEM_ERROR.getErrCode(), errMsg, data);
    }

    /**
     * 请求失败，返回空对象
     *
     * @param errCode
     * @param errMsg
     * @return
     */
    public static ResponseResult failure(int errCode, String errMsg) {
        return new ResponseResult<>(errCode, errMsg, EmptyObject.INSTANCE);
    }

    /**
     * 请求失败，默认错误信息，返回实际对象
     *
     * @param errCode
     * @param data
     * @param <T>
     * @return
     */
    public static <T> ResponseResult<T> failure(int errCode, T data) {
        return failure(errCode, "", data);
    }

    /**
     * 请求失败，自定义错误信息，返回实际对象
     *
     * @param errCode
     * @param errMsg
     * @param data
     * @param <T>
     * @return
     */
    public static <T> ResponseResult<T> failure(int errCode, String errMsg, T data) {
        return new ResponseResult<>(errCode, errMsg, data);
    }
}
