package com.kc.heartlogic;

public class LibExHandlerData {

    public Exception reportableEx;
    public LibExHandlerData(Exception reportableEx, String exData){
        this.reportableEx=reportableEx;
    }
}
