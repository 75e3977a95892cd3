/*
 * Feeds a list of export formats with two header rows: a data-file header at position 0 and an
 * image header at position 5. The supported formats fill the remaining rows in list order.
 * getItemType fixes which positions are headers, and getItem maps the other positions back to
 * indices in supportedTypes. getView inflates either a header TextView or a file_format row whose
 * name, description and icon come from the Format.
 */
package com.dalmetor.hobo.datafiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.R;

import java.util.List;

/**
 * Custom adapter to make List of file types
 */
public final class DataFileFormatAdapter extends BaseAdapter {
    private final Context context;
    private final List<Format> supportedTypes;

    public DataFileFormatAdapter(final Context context, final List<Format> supportedFormats) {
        this.context = context;
        this.supportedTypes = supportedFormats;
    }

    @Override
    public int getCount() {
        // One row per format, one data-file header, and an image header only when Format.Image is
        // in the list; for example, six formats including Image give 8 rows.
        return supportedTypes.size() + 1 + (supportedTypes.contains(Format.Image) ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, which is an ordinal of
        // FileFormatListType.
        return FileFormatListType.values().length;
    }

    @Override
    public Format getItem(int position) {
        final FileFormatListType type = getItemType(position);
        Format item;
        if (type == FileFormatListType.DATA_FILE_HEADER ||
                type == FileFormatListType.IMAGE_HEADER) {
            item = null;
        } else {
            // Undoes the header offsets, one for the data-file header and one more past the image
            // header; for example, position 6 becomes 5, then 4, giving supportedTypes.get(4),
            // while position 4 maps to index 3.
            --position;
            if (position >= 5) {
                position -= 1;
            }
            item = supportedTypes.get(position);
        }
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position).ordinal();
    }

    public enum FileFormatListType {
        FILE_FORMAT,
        DATA_FILE_HEADER,
        IMAGE_HEADER
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Header positions are fixed at 0 and 5; every other position is a format row.
     */
    public FileFormatListType getItemType (final int position) {
        final FileFormatListType item;
        if (position == 0) {
            item = FileFormatListType.DATA_FILE_HEADER;
        } else if (position == 5) {
            item = FileFormatListType.IMAGE_HEADER;
        } else {
            item = FileFormatListType.FILE_FORMAT;
        }

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileFormatListType listType = getItemType(position);

        final View view;
        // Header rows are inflated fresh on each call rather than reusing convertView.
        if (listType == FileFormatListType.DATA_FILE_HEADER) {
            final TextView tv = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.data_files_header_item, parent, false);

            tv.setText(R.string.share_data_file_format);

            view = tv;
        } else if (listType == FileFormatListType.IMAGE_HEADER) {
            final TextView tv = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.data_files_header_item, parent, false);

            tv.setText(R.string.share_graph_image_format);

            view = tv;
        } else {
            view = getViewForFileFormat(position, convertView, parent);
        }

        return view;
    }

    public View getViewForFileFormat(int position, View convertView,
                               ViewGroup parent) {
        // ListView hands back only a view of the same view type, so a recycled convertView here is
        // only ever a file_format row.
        View row = convertView;

        if (row == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.file_format, parent, false);
        }

        final ImageView fileIcon = (ImageView) row
                .findViewById(R.id.file_format_icon);
        final TextView formatName = (TextView) row
                .findViewById(R.id.format_name);
        final TextView formatDesc = (TextView) row
                .findViewById(R.id.format_desc);

        formatName.setText(getItem(position).getDisplayNameResource());
        formatDesc.setText(getItem(position).getFileDescriptionResource());

        // Image and ImagePrint share one icon, and each other listed format has its own.
        switch (getItem(position)) {
            case HOBO:
                fileIcon.setImageResource(R.drawable.hobo);
                break;
            case CSV:
                fileIcon.setImageResource(R.drawable.csv);
                break;
            case TEXT:
                fileIcon.setImageResource(R.drawable.txt);
                break;
            case XLSX:
                fileIcon.setImageResource(R.drawable.xlsx);
                break;
            case Image:
            case ImagePrint:
                fileIcon.setImageResource(R.drawable.image);
                break;
        }

        return row;
    }

}
