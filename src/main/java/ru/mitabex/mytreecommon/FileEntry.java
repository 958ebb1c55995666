/*
 * Describes one entry in a file list: name, date, display order, label, comment, size in bytes and
 * a boolean flag stored in the field selected but read and written through isEncrypted and
 * setEncrypted. Both constructors set the flag to false, the order to 0, the size to 0 and the
 * comment to empty, leaving the label null. equals compares all seven fields null-safely, and
 * hashCode mixes the same seven fields, so entries that are equal hash alike. formatSize renders
 * the size for display in bytes or kilobytes.
 */
package ru.mitabex.mytreecommon;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class FileEntry implements Serializable {
    private String name;
    private Date date;
    private int order;
    private String label;
    private String comment;
    private Long size;
    private Boolean selected;

    public FileEntry() {
        super();
        setName("");
        // The no-argument constructor dates the entry at the current moment.
        setDate(Calendar.getInstance().getTime());
        selected = false;
        order = 0;
        size = (long) 0;
        comment = "";
    }

    public FileEntry(String nameStr, Date dateDate) {
        super();
        setName(nameStr);
        setDate(dateDate);
        selected = false;
        order = 0;
        size = (long) 0;
        comment = "";
    }

    public String getLabel() {
        return label;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setEncrypted(Boolean selected) {
        this.selected = selected;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getOrder() {
        return order;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public Boolean isEncrypted() {
        return selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain FileEntry.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileEntry other = (FileEntry) obj;
        // Each field check treats two nulls as equal and null against non-null as different.
        if ((null == this.name) ? (null != other.name) : !this.name.equals(other.name)) {
            return false;
        }
        if ((null == this.date) ? (null != other.date) : !this.date.equals(other.date)) {
            return false;
        }
        if ((null == this.selected) ? (null != other.selected) : !this.selected.equals(other.selected)) {
            return false;
        }
        if (this.order != other.order) {
            return false;
        }
        if ((null == this.label) ? (null != other.label) : !this.label.equals(other.label)) {
            return false;
        }
        if ((null == this.size) ? (null != other.size) : !this.size.equals(other.size)) {
            return false;
        }
        if ((null == this.comment) ? (null != other.comment) : !this.comment.equals(other.comment)) {
            return false;
        }
        return true;
    }

    public String formatSize() {
        Formatter formatterObj = new Formatter();
        // Above 9999 bytes the size is shown in whole kilobytes with integer division, e.g. 10240
        // gives "(10KB)" and 1536000 gives "(1,500KB)"; 9999 stays "(9,999B)", with the grouping
        // separator taken from the default locale.
        if (size > 9999) {
            formatterObj.format("(%,dKB)", size / 1024);
        } else {
            formatterObj.format("(%,dB)", size);
        }
        return formatterObj.toString();
    }

    public String getComment() {
        return comment;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Each field is folded in with a multiplier of 37, with 0 standing in for a null
        // reference.
        hash = 37 * hash + (null == this.name ? 0 : this.name.hashCode());
        hash = 37 * hash + (null == this.date ? 0 : this.date.hashCode());
        // The flag adds 0 when true and 1 when false.
        hash = 37 * hash + (this.selected ? 0 : 1);
        hash = 37 * hash + this.order;
        hash = 37 * hash + (null == this.label ? 0 : this.label.hashCode());
        // The 64-bit size is folded into an int by XOR-ing its high and low halves, as
        // Long.hashCode does.
        hash = 37 * hash + (int) (this.size ^ (this.size >>> 32));
        hash = 37 * hash + (null == this.comment ? 0 : this.comment.hashCode());
        return hash;
    }
}
