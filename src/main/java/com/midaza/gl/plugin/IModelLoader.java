package com.midaza.gl.plugin;

import com.midaza.gl.render.geometry.ShapeContainer;

/**
 *模型资源加载接口。
 */
public interface IModelLoader {
    /**
     * 模型的加载方式。
     */
    enum FileType {
        /**
         * Assets paths are opened relative to the assets folder through the context's
         * AssetManager.
         */
        Assets,
        /**
         * Sdcard paths are opened as plain files, so the directory plus file name must form a full
         * path.
         */
        Sdcard
    }

    /**
     * 加载模型。
     *
     * @param fileType     加载方式：assets或sdcard。
     * @param path         模型文件路径。
     * @param fileName     模型名称
     * @param groupByMaterial true时构建KeyedShapeCollection，否则构建ShapeList。
     * @return 构建的模型shape。
     */
    ShapeContainer loadModel(FileType fileType, String path, String fileName, boolean groupByMaterial);

}
