/*
 * Identifies one cached bitmap by name, source type, path, resource id and, for text bitmaps, a
 * TextOption, so BitmapLruCache can look it up and, on a miss, know how to build it. The
 * constructor rejects keys that could not be built. equals and hashCode combine all five fields,
 * so two keys made from the same values find the same entry.
 */
package com.midaza.gl.cache;

import com.midaza.gl.util.StringUtils;

public class BitmapKey {

    /**
     * Chooses the branch BitmapLruCache.loadBitmap takes: path for FILE and ASSETS, resId for
     * RESOURCE, textOption for TEXT.
     */
    public final SourceType type;
    public final int resId;
    public final String path;
    public final String name;
    public final TextOption textOption;

    /**
     * Throws NullPointerException for a name StringUtils.isEmpty reports as empty, a null type, or
     * a TEXT key without a TextOption; path and resId are not checked.
     */
    public BitmapKey(String name , SourceType type,String path,int resId,TextOption textOption){
        if(StringUtils.isEmpty(name)){
            throw new NullPointerException("name could not null !");
        }
        if(type == null){
            throw new NullPointerException("type could not null !");
        }
        if(type == SourceType.TEXT && textOption == null){
            throw new NullPointerException("type is text. textCacheOption not null !");
        }

        this.resId = resId;
        this.name = name;
        this.type = type;
        this.path = path;
        this.textOption = textOption;
    }

    /**
     * Stores -1 as resId, so this key equals only keys whose resId is also -1.
     */
    public BitmapKey(String name, SourceType type, String path, TextOption textOption) {
        this(name,type,path,-1,textOption);
    }

    public TextOption getTextOption() {
        return textOption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BitmapKey)) return false;
        BitmapKey that = (BitmapKey) o;
        return resId == that.resId
                && name.equals(that.name)
                && type == that.type
                && (path != null ? path.equals(that.path) : that.path == null)
                && (textOption != null ? textOption.equals(that.textOption) : that.textOption == null);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + resId;
        result = 31 * result + (textOption != null ? textOption.hashCode() : 0);
        return result;
    }

    public enum SourceType{
        RESOURCE,FILE,ASSETS,TEXT
    }
}
