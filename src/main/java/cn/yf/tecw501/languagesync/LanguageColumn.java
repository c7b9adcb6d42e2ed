/*
 * Lists the fields of a language-sync record: three text fields and an integer command, each
 * giving its Java type and using its enum name as its key.
 */
package cn.yf.tecw501.languagesync;

import cn.yf.tecw501.Column;

public enum LanguageColumn implements Column {
    
    /** 语言 */
    language(String.class),
    /** 所属地区 */
    region(String.class),
    /**语言变体*/
    variant(String.class),
    /** 命令 */
    cmd(Integer.class);
    
    private final Class<?> mClass;
    
    private LanguageColumn(Class<?> clazz) {
        mClass = clazz;
    }
    
    @Override
    public Class type() {
        
        return mClass;
    }
    
    @Override
    public String key() {
        
        return name();
    }
    
}
