// Stand-in for the ConvenientBanner library (com.jushou8.cbanner): the page-holder creator; b() returns a new Holder.
package com.jushou8.cbanner;

public abstract class d {
    public abstract Object b();
}
