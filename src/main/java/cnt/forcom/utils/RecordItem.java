/*
 * Holds one record entry whose date, file, comment, source address and direction are fixed by the
 * constructor. Display names live in one static map shared by all entries, filled by addAlias and
 * read by getAlias, which returns null for an address with no alias. The two comparators sort
 * entries by date in opposite directions.
 */
package cnt.forcom.utils;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Элемент списка записей.
 * 
 */
public class RecordItem 
{            
    /** Коментарий. */
    protected final String comment;
    /** Файл. */
    protected final File f;

    /**
     * Keyed by address; a second addAlias for the same address replaces the first alias.
     */
    private static final Map<String, String> alias = new HashMap<>();
    /**
     * Добавить псевдоним.
     */    
    public static void addAlias(String addr, String alias) {
        RecordItem.alias.put(addr, alias);
    }
    
    /** Сравнение объектов в обоих направлениях. */
    public static final Comparator<RecordItem> OLDER_FIRST = 
            new Comparator<RecordItem>() {
        @Override public int compare(RecordItem e1, RecordItem e2) {
            // The arguments are swapped, so later dates sort first; a null date throws
            // NullPointerException.
            return e2.date.compareTo(e1.date);
    }};
    
    public static final Comparator<RecordItem> OLDER_LAST = 
            new Comparator<RecordItem>() {
        @Override public int compare(RecordItem e1, RecordItem e2) {
            // Natural date order, so earlier dates sort first.
            return e1.date.compareTo(e2.date);
    }};    

    /** Направление. */
    protected final String direction;
    /** Адрес источника. */
    protected final String addr;       
    /** Дата и время. */
    protected final Date date;

    /** Конструктор. */
    public RecordItem(Date date, File f, String comment, 
            String addr, String direction) {
        this.comment = comment;
        this.direction = direction;
        this.addr = addr;
        this.date = date;
        this.f = f;
    }
    
    /** Получить адрес. */
    public String getAddr() {return addr;}
    /** Получить псевдоним. */
    public String getAlias() {return alias.get(getAddr());}
    /** Получить файл. */
    public File getFile() {return f;}
    /** Получить комент. */
    public String getComment() {return comment;}
    /** Получить направление. */
    public String getDirection() {return direction;}
    /** Получить дату. */
    public Date getDate() {return date;}
}
