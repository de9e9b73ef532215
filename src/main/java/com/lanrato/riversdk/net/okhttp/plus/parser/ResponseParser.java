/*
 * Base for turning a response into a value of type T. parse(Response) stores the status code, then
 * hands the body to the subclass's parse(ResponseBody).
 */
package com.lanrato.riversdk.net.okhttp.plus.parser;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Desc: 响应体解析器, 调用方实现 parse(ResponseBody)
 */
public abstract class ResponseParser<T> {
    private int code;

    /**
     * Records the status code, then parses the body.
     */
    public T parse(Response response) throws IOException {
        // The code is stored before the body is parsed, so code() is already set even if the body
        // parse throws.
        code = response.code();
        return parse(response.body());
    }

    public abstract T parse(ResponseBody body) throws IOException;

    /**
     * @return the status code recorded by the last parse(Response)
     */
    public int code() {
        return code;
    }
}
