/*
 * Plain mutable holder for one pick-list row: kind, shown text, value.
 */
package com.alrono.wisoapp.view.Other;

public class ListItem
{
    public String type;
    public String label;
    public String value;
}
