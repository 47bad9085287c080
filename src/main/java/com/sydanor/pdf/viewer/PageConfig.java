package com.sydanor.pdf.viewer;

/**
 * Settings shared by the page renderers of one view. None are used yet.
 */
public class PageConfig {
}
