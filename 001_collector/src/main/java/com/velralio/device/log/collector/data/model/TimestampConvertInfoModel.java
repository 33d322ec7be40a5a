package com.velralio.device.log.collector.data.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NonNull;

/**
 * タイムスタンプコンバート情報を管理するモデル。
 */
@Data
public class TimestampConvertInfoModel implements ModelBase<Integer> {
    private Integer recNo;
    List<TimestampInfo> targets = new ArrayList<>();

    @Override
    public Integer getId() {
        return this.recNo;
    }

    /**
     * Each target is checked on its own: both logtype and model must match the same target. A
     * null field in a target matches any value. With no targets the result is false.
     */
    public boolean isTargetOfConverting(@NonNull String logtype, @NonNull String model) throws NullPointerException {
    	for(TimestampInfo target : targets){
            boolean resultLogtype = false;
            boolean resultmodel = false;

            if(target.logtype == null || logtype.equals(target.logtype)){
                resultLogtype = true;
            }

            if(target.model == null || model.equals(target.model)){
                resultmodel = true;
            }

            if(resultLogtype && resultmodel){
            	return true;
            }
        }

    	return false;
    }

    /**
     * タイムコンバート情報
     */
    public static class TimestampInfo {
        public String logtype = null;
        public String model   = null;
    }

}
