/*
 * An abstract base for IDataSource implementations that adds no behaviour of its own.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSource;

public abstract class BaseDataSource implements IDataSource {

    public BaseDataSource() {
    }
}
