// Replacement of Firebase Storage's object metadata: a content type and custom key/value pairs,
// which StorageReference sends as the Content-Type and X-Meta-<key> headers of an upload.
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StorageMetadata {
    private String contentType;
    private final Map<String, String> customMetadata = new LinkedHashMap<>();

    private StorageMetadata() {
    }

    public String getContentType() {
        return contentType;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }

    public Set<String> getCustomMetadataKeys() {
        return customMetadata.keySet();
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            metadata.customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
