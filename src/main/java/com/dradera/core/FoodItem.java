/*
 * Item subtype for food entries; it adds no members of its own.
 */
package com.dradera.core;

public class FoodItem extends Item  
{
}
