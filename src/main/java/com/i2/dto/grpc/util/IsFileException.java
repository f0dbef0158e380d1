/*
 * A checked exception. The tests expect listFiles on a file path to throw it with one entry that
 * holds that file's path and size.
 */
package com.i2.dto.grpc.util;

import com.i2.dto.grpc.mode.ObjInfo;

import java.util.List;

/**
 * A directory was asked for, but the path is a file; carries that file's ObjInfo.
 */
public class IsFileException extends Exception {

    private final List<ObjInfo> objInfos;

    public IsFileException(String message, List<ObjInfo> objInfos) {
        super(message);
        this.objInfos = objInfos;
    }

    public List<ObjInfo> getObjInfos() {
        return objInfos;
    }
}
