/*
 * Reorders print-data rows and rewrites date fields for printing. One getSortList overload sorts
 * by a start and an end date field, newest first, through dateSort. The other sorts by one text or
 * timestamp field in descending order. Both return a new empty list for empty input, and on any
 * error they log it and return the input list unsorted. replaceDate mutates rows, swapping a date
 * field for given text when CommonUtil.getMaxDate returns true for its value.
 */
package kd.hr.hspm.formplugin.common;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

public class PrintUtils {

    private static final Log LOGGER = LogFactory.getLog(PrintUtils.class);

    /**
     * Appended to date-only text so Timestamp.valueOf gets the yyyy-mm-dd hh:mm:ss form it parses.
     * Text that already holds a time would make valueOf throw.
     */
    private static final String TIME = " 00:00:00";

    public static List<DataRowSet> getSortList(List<DataRowSet> dataRowSets, String[] name, String dyName) {
        if (CollectionUtils.isEmpty(dataRowSets)) {
            return new ArrayList<>();
        }
        LOGGER.info("PrintUtils_getSortList_name:{0}", dyName);
        try {
            // name must hold the start property at index 0 and the end property at 1. A shorter
            // array, unparsable date text or an unexpected field type throws and is caught below.
            return  dateSort(dataRowSets, name[0], name[1]);
        } catch (Exception ext) {
            LOGGER.error("PrintUtils_getSortList_error", ext);
            return dataRowSets;
        }
    }

    public static List<DataRowSet> getSortList(List<DataRowSet> dataRowSets, String propName, String name) {
        if (CollectionUtils.isEmpty(dataRowSets)) {
            return new ArrayList<>();
        }
        LOGGER.info("PrintUtils_getSortList_name:{0}", name);
        DataRowSet row = dataRowSets.get(0);
        try {
            // The first row's field type alone picks the comparison. A later row with another
            // field type, or a null value, throws during the sort, so the unsorted input is
            // returned.
            if (row.getField(propName) instanceof NullField) {
                LOGGER.info("PrintUtils_getSortList_null");
                return dataRowSets;
            } else if (row.getField(propName) instanceof TextField) {
                // Descending string order, so text dates in yyyy-mm-dd form come out latest first.
                return dataRowSets.stream().
                        sorted(Comparator.comparing(rowSet -> (String)((TextField)rowSet.getField(propName)).getValue(),
                                Comparator.reverseOrder())).collect(Collectors.toList());
            } else if (row.getField(propName) instanceof DateTimeField) {
                return dataRowSets.stream().
                        sorted(Comparator.comparing(rowSet -> (Timestamp)((DateTimeField)rowSet.getField(propName)).getValue(),
                                Comparator.reverseOrder())).collect(Collectors.toList());
            }
            // Any other field type is left in its original order.
            return dataRowSets;
        } catch (Exception ext) {
            LOGGER.error("PrintUtils_getSortList_error", ext);
            return dataRowSets;
        }
    }


    private static List<DataRowSet> dateSort(List<DataRowSet> dataRowSets, String startProp, String endProp) {
        return dataRowSets.stream().sorted(new Comparator<DataRowSet>() {
            @Override
            public int compare(DataRowSet o1, DataRowSet o2) {
                // Rows are ordered by start date, and rows whose start dates tie, or are both
                // missing, are ordered by end date.
                int compare = compareGradution(o1, o2, startProp);
                if (compare == 0) {
                    return compareGradution(o1, o2, endProp);
                } else {
                    return compare;
                }
            }

            // Text values are read as that day at midnight, so text and timestamp fields compare
            // on the same scale. A row without the date comes after the rows with it.
            private int compareGradution(DataRowSet o1, DataRowSet o2, String prop) {
                Field date1 = o1.getField(prop);
                Field date2 = o2.getField(prop);
                if (date1 instanceof NullField || date2 instanceof NullField) {
                    return Boolean.compare(date1 instanceof NullField, date2 instanceof NullField);
                }
                date1 = getDateTimeField(date1);
                date2 = getDateTimeField(date2);
                long t1 = ((Timestamp) ((DateTimeField) date1).getValue()).getTime();
                long t2 = ((Timestamp) ((DateTimeField) date2).getValue()).getTime();
                // The inverted result gives descending order. With t1 = 100 and t2 = 200 it
                // returns 1, so o2, the later row, is placed first.
                return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
            }

            private Field getDateTimeField(Field field) {
                if (field instanceof TextField) {
                    return new DateTimeField(Timestamp.valueOf((String)field.getValue() + TIME));
                }
                return field;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Uses the same text-to-midnight conversion as getDateTimeField, but returns the Timestamp
     * itself for replaceDate.
     */
    private static Date getDate(Field field) {
        if (field instanceof TextField) {
            return Timestamp.valueOf((String)field.getValue() + TIME);
        }
        return (Timestamp)field.getValue();
    }

    public static void replaceDate(DataRowSet row, String propName, String reStr) {
        try {
            Field field = row.getField(propName);
            if (Objects.isNull(field) || field instanceof NullField) {
                return;
            }
            // Replacement rests entirely on CommonUtil.getMaxDate. A field whose value is not a
            // Timestamp or date text throws here; the error is logged and the row is left
            // unchanged.
            boolean isDate = CommonUtil.getMaxDate(getDate(field));
            if (isDate) {
                // The field becomes text. A later dateSort on this property would parse reStr with
                // TIME and fail, so date sorting must run before replacement.
                row.put(propName, new TextField(reStr));
            }
        } catch (Exception exception) {
            LOGGER.error("PrintUtils_replaceDate_error", exception);
        }
    }

    public static void replaceDate(List<DataRowSet> rows, String propName, String reStr) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // Rows are handled one by one, and a failure on one row is logged inside replaceDate
        // without stopping the rest.
        rows.stream().forEach(row -> replaceDate(row, propName, reStr));
    }

}
