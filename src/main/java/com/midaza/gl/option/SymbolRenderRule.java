/*
 * Abstract rule that names a layer and the property keys to read from its features; each subclass
 * decides through visibility whether a symbol shows. The key array is stored and returned by
 * reference, so changes a caller makes to it later are seen here.
 */
package com.midaza.gl.option;

import android.support.annotation.NonNull;

public abstract class SymbolRenderRule {
    @NonNull
    private String layerName;  //配置的要素唯一id所在的分层的名字
    @NonNull
    private String[] propertyName;  //配置对应的数据使用的key


    public SymbolRenderRule(@NonNull String layerName, @NonNull String[] propertyName) {
        this.layerName = layerName;
        this.propertyName = propertyName;
    }

    @NonNull
    public String getLayerName() {
        return layerName;
    }

    @NonNull
    public String[] getPropertyName() {
        return propertyName;
    }

    public void setLayerName(@NonNull String layerName) {
        this.layerName = layerName;
    }

    public void setPropertyName(@NonNull String[] propertyName) {
        this.propertyName = propertyName;
    }


    public abstract boolean visibility(String[] propertyValues);


}
