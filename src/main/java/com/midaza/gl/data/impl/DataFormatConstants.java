package com.midaza.gl.data.impl;

/**
 * The formats of the floor data that DataParser reads.
 */
enum DataFormatConstants {
    /**
     * A JSON array of floor objects whose keys are FloorDataModel's field names.
     */
    NagrandDataFormatConstants
}
