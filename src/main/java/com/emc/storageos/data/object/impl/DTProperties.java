package com.emc.storageos.data.object.impl;

/**
 * Settings of the directory tables handed to the tables of a node through its service context.
 */
public class DTProperties {
}
