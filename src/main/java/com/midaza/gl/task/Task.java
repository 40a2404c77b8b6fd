/*
 * Unit of work taking one parameter, tagged for group cancellation.
 */
package com.midaza.gl.task;

public interface Task<Param> {


    void process(Param param);

    Object getTag();
}
