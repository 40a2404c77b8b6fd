// Stand-in for an outside SDK type (igexin), written from its caller HttpPlugin, which only holds
// one in its listener field and setter; it calls no member of it.
package com.igexin.push.extension.distribution.gbd.http;

public interface HttpListener {
}
