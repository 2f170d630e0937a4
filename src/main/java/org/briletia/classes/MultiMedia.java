/*
 * A plain mutable holder for one media item: owner name, text, type, source description, a file
 * path and an Android Uri. Each value is read and written through its own getter and setter, with
 * no checks and nothing derived. Every field stays null until its setter runs.
 */
package org.briletia.classes;

import android.net.Uri;

public class MultiMedia {
    
    private String ownerName;
    private String text;
    private String mmType;
    private String sourceDesc;
    private String fullPath;
    /**
     * Set on its own, apart from fullPath; setting one leaves the other unchanged.
     */
    private Uri uri;
    
    public String getOwnerName() {
        return ownerName;
    }
    
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public void setMmType(String mmType) {
        this.mmType = mmType;
    }
    
    public String getMmType() {
        return mmType;
    }
    
    public void setSourceDesc(String sourceDesc) {
        this.sourceDesc = sourceDesc;
    }
    
    public String getSourceDesc() {
        return sourceDesc;
    }
    
    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
    
    public String getFullPath() {
        return fullPath;
    }
    
    public Uri getUri() {
        return uri;
    }
    
    public void setUri(Uri uri) {
        this.uri = uri;
    }
    
}
