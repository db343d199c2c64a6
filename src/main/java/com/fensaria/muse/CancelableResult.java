/*
 * Three outcomes an operation can end with: success, error or cancel.
 */
package com.fensaria.muse;

public enum CancelableResult {
    success,
    error,
    cancel,
}
