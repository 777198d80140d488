// Stand-in for React Native's ViewManager: nothing is rendered, so it has no members.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
