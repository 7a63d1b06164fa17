package com.bratatro.citygroup.request.converter;

import com.bratatro.citygroup.request.Result;

import java.io.IOException;

/**
 * A response whose envelope resultCode is not 200; the message is the server's resultMessage.
 */
public class CodeErrorException extends IOException {

    public int resultCode;

    public CodeErrorException(Result result) {
        super(result.resultMessage);
        this.resultCode = result.resultCode;
    }
}
