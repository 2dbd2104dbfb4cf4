package com.syrira.sdk.json;

import com.syrira.sdk.model.Error;
import com.syrira.sdk.model.Success;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a post: the events it refused and the ones it took.
 */
public class JSONResponse {

    /**
     * The lists start empty and are returned live, and JSONManager fills them through the getters.
     */
    private final List<Error> mErrors = new ArrayList<>();
    private final List<Success> mSuccesses = new ArrayList<>();

    public List<Error> getErrors() {
        return mErrors;
    }

    public List<Success> getSuccesses() {
        return mSuccesses;
    }
}
