/*
 * Queues library exceptions in a static list created on first use and hands them to a context that
 * implements ILibExHandler. drainExData walks the list from the end, so the newest record goes
 * first, and each record is removed right after delivery; a context that does not implement the
 * interface leaves the queue intact.
 */
package com.kc.heartlogic;

import android.content.Context;

import java.util.ArrayList;

public class LibExHandler {
    private static ArrayList<LibExHandlerData> libExHandlerData;

    public static void addExData(String tag, Exception ex, String exData){
        if(libExHandlerData==null)libExHandlerData=new ArrayList<LibExHandlerData>();
        // The stored text is the tag, a colon and the detail, and the stack trace is printed at
        // queue time as well.
        libExHandlerData.add(new LibExHandlerData(ex,""+tag+": "+exData));
        ex.printStackTrace();
    }
    public static void drainExData(Context c){
        if(libExHandlerData==null)return;
        if(c instanceof ILibExHandler==false)return;
        for(int i=libExHandlerData.size()-1;i>=0;i--){
            ((ILibExHandler)c).manageEx(libExHandlerData.get(i));
            libExHandlerData.remove(i);
        }
    }
}
