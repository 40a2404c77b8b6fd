/*
 * Keeps the renderer's named layers in one list. Layers are added, sorted by priority, drawn in
 * list order, found or shown and hidden by name, and in the end released. recycleLayers keeps
 * NavigationLineLayer instances alive by clearing their content instead of releasing them, but
 * still drops them from the list, so a caller that wants one back must fetch it before recycling
 * and add it again.
 */
package com.midaza.gl.view;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.NamedLayer;
import com.midaza.gl.layer.NavigationLineLayer;
import com.midaza.gl.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class LayerManager {
    private static final Comparator<NamedLayer> layerOrder = new Comparator<NamedLayer>() {
        @Override
        public int compare(NamedLayer lhs, NamedLayer rhs) {
            // Ascending priority, so a layer of priority 1 sorts, and is drawn, before one of
            // priority 5.
            return lhs.getPriority()-rhs.getPriority();
        }
    };

    private ArrayList<NamedLayer> layers = null;


    public LayerManager() {
        super();
        layers = new ArrayList<>();
    }

    public NamedLayer getLayer(String key) {
        for (NamedLayer layer : layers) {
            // Returns the first match, so when names repeat, later layers with that name are never
            // found; null when none matches.
            if (StringUtils.equals(key, layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * 图层排序
     */
    public void sortLayers() {
        // Collections.sort is stable, so layers of equal priority keep the order in which they
        // were added.
        Collections.sort(layers,layerOrder);
    }


    /**
     * 绘制图层
     */
    public void drawLayers(GLContext context) {
        for (NamedLayer layer : layers) {
            layer.draw(context);
        }
    }

    /**
     * 添加图层
     */
    public void addLayer(NamedLayer layer) {
        layers.add(layer);
    }

    /**
     * 设置图层是否可见
     */
    public boolean setLayerVisible(String name, boolean isVisible) {
        for (NamedLayer layer : layers) {
            // Only the first layer with this name is changed; false tells the caller no layer had
            // that name.
            if(layer.getName().equals(name)){
                layer.setVisible(isVisible);
                return true;
            }
        }
        return false;
    }

    /**
     * 释放图层
     */
    public void destroyLayers() {
        for (NamedLayer layer : layers) {
            layer.release();
        }
        // After release the list is emptied, so later lookups by name return null until layers are
        // added again.
        layers.clear();
    }

    /**
     * 清空图层列表，导航线图层只清空内容，其余图层释放
     */
    public void recycleLayers() {
        for (NamedLayer layer : layers) {
            if(layer instanceof NavigationLineLayer){
                ((NavigationLineLayer)layer).clear();
            }else{
                layer.release();
            }
        }
        layers.clear();
    }
}
