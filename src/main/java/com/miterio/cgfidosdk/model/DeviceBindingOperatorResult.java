package com.miterio.cgfidosdk.model;

/**
 * Reply to device binding; nothing beyond BaseOperatorResult is read from it.
 */
public class DeviceBindingOperatorResult extends BaseOperatorResult {
}
