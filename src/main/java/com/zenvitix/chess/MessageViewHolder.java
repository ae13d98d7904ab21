package com.zenvitix.chess;

import android.view.View;
import android.widget.TextView;

/**
 * View holder for a message item.
 */
class MessageViewHolder {
    public View avatar;
    public TextView messageBody;
    public TextView name;
}
