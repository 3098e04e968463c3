package com.selroria.common.storage;

/**
 * This interface should be used for storages or other objects that needs to be aware of their name
 */
public interface StorageNameAware {
    public void setName(String storageName);
}
