// Stand-in for an outside class (shrunk Thrift), written from its caller StatsManager: the checked
// exception that writing a struct may throw.
package org.apache.thrift;

public class f extends Exception {
}
