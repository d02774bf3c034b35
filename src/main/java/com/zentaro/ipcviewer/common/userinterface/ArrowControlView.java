/*
 * Presents a pad of image buttons that turn touches into integer camera commands and pass them on
 * through an ArrowControlDelegate. init inflates the arrow_control layout, looks up each button
 * and attaches a touch listener. Each listener swaps the button's drawable between its pressed and
 * normal images and calls sendCMD, which drops commands until setControlListener has supplied a
 * delegate. The four arrows send a command when pressed and command 1 when released or cancelled;
 * save, load, both patrol buttons and stop act only on release. Save and load open a four-item
 * dialog, and the chosen item decides the command sent.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.ArrowControlDelegate;

public class ArrowControlView extends RelativeLayout {
    private Context _context;
    private ArrowControlDelegate _commandDelegate;
    private ImageView _arrowUp;
    private ImageView _arrowRight;
    private ImageView _arrowDown;
    private ImageView _arrowLeft;
    private ImageView _savepos;
    private ImageView _loadpos;
    private ImageView _patrolHorizontal;
    private ImageView _patrolVertical;
    private ImageView _stopButton;
    /**
     * Holds the view that setImageViewFromResource changed most recently; it is not read anywhere
     * else.
     */
    private ImageView _tempImageButton;
    private ConstraintLayout _arrayControlContainer;

    /**
     * One listener is shared by all four arrows, and the view's identity picks the command and the
     * drawable: up sends 0, right 6, down 2 and left 4. Returning true on ACTION_DOWN keeps the
     * later UP or CANCEL events coming to this listener, so the movement is always followed by
     * command 1.
     */
    private View.OnTouchListener arrowButtonTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (view == _arrowUp) {
                    sendCMD(0);
                    setImageViewFromResource(view.getId(), R.drawable.arrow_up_pressed);
                }
                else if (view == _arrowRight) {
                    sendCMD(6);
                    setImageViewFromResource(view.getId(), R.drawable.arrow_right_pressed);
                }
                else if (view == _arrowDown) {
                    sendCMD(2);
                    setImageViewFromResource(view.getId(), R.drawable.arrow_down_pressed);
                }
                else if (view == _arrowLeft) {
                    sendCMD(4);
                    setImageViewFromResource(view.getId(), R.drawable.arrow_left_pressed);
                }

                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (view == _arrowUp) {
                    setImageViewFromResource(view.getId(), R.drawable.arrow_up);
                }
                else if (view == _arrowRight) {
                    setImageViewFromResource(view.getId(), R.drawable.arrow_right);
                }
                else if (view == _arrowDown) {
                    setImageViewFromResource(view.getId(), R.drawable.arrow_down);
                }
                else if (view == _arrowLeft) {
                    setImageViewFromResource(view.getId(), R.drawable.arrow_left);
                }

                // stop movement on release, or when the system takes the gesture away
                sendCMD(1);
                return true;
            }

            return false;
        }
    };

    /**
     * Shows the pressed image on touch down; only on release does it restore the normal image and
     * open the dialog in save mode.
     */
    private View.OnTouchListener saveButtonTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setImageViewFromResource(view.getId(), R.drawable.save_button_pressed);
                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setImageViewFromResource(view.getId(), R.drawable.save_button);
                showLoadSaveDialog(Branding.getString(R.string.Stream_Save_Pos), false);
                return true;
            }

            return false;
        }
    };

    /**
     * Mirrors the save listener but opens the dialog in load mode, so its item choices map to the
     * load commands.
     */
    private View.OnTouchListener loadButtonTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setImageViewFromResource(view.getId(), R.drawable.load_button_pressed);
                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setImageViewFromResource(view.getId(), R.drawable.load_button);
                showLoadSaveDialog(Branding.getString(R.string.Stream_Load_Pos), true);
                return true;
            }

            return false;
        }
    };

    /**
     * Sends command 28 on release, after the normal image has been restored.
     */
    private View.OnTouchListener patrolHorizontalTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setImageViewFromResource(view.getId(), R.drawable.symbol_patrol_horizontal_pressed);
                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setImageViewFromResource(view.getId(), R.drawable.symbol_patrol_horizontal_unpressed);
                sendCMD(28);
                return true;
            }

            return false;
        }
    };

    /**
     * Sends command 26 on release, after the normal image has been restored.
     */
    private View.OnTouchListener patrolVerticalTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setImageViewFromResource(view.getId(), R.drawable.symbol_patrol_vertical_pressed);
                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setImageViewFromResource(view.getId(), R.drawable.symbol_patrol_vertical_unpressed);
                sendCMD(26);
                return true;
            }

            return false;
        }
    };

    /**
     * Sends the same command 1 that the arrows send on release.
     */
    private View.OnTouchListener stopButtonTouched = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setImageViewFromResource(view.getId(), R.drawable.button_stop_pressed);
                return true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setImageViewFromResource(view.getId(), R.drawable.button_stop_unpressed);
                sendCMD(1);
                return true;
            }

            return false;
        }
    };

    public ArrowControlView(Context context) {
        super(context);
        init(context);
    }

    public ArrowControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArrowControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor. The listener fields are initialised before the constructor body
     * runs, so they exist by the time they are attached here.
     */
    private void init(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        // In the layout editor, inflation and listener setup are skipped, so every button field
        // stays null there.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view places the buttons inside it, which lets findViewById below find
        // them.
        inflater.inflate(R.layout.arrow_control, this, true);

        // save context
        _context = context;

        // find buttons
        _arrowUp = (ImageView) findViewById(R.id.arrowUp);
        _arrowLeft = (ImageView) findViewById(R.id.arrowLeft);
        _arrowRight = (ImageView) findViewById(R.id.arrowRight);
        _arrowDown = (ImageView) findViewById(R.id.arrowDown);
        _savepos = (ImageView) findViewById(R.id.savepos);
        _loadpos = (ImageView) findViewById(R.id.loadpos);
        _patrolHorizontal = (ImageView) findViewById(R.id.patrolHorizontal);
        _patrolVertical = (ImageView) findViewById(R.id.patrolVertical);
        _stopButton = (ImageView) findViewById(R.id.stopButton);
        _arrayControlContainer = (ConstraintLayout) findViewById(R.id.arrowControlContainer);

        // set touch events
        _loadpos.setOnTouchListener(loadButtonTouched);
        _savepos.setOnTouchListener(saveButtonTouched);
        _patrolHorizontal.setOnTouchListener(patrolHorizontalTouched);
        _patrolVertical.setOnTouchListener(patrolVerticalTouched);
        _stopButton.setOnTouchListener(stopButtonTouched);
        _arrowUp.setOnTouchListener(arrowButtonTouched);
        _arrowLeft.setOnTouchListener(arrowButtonTouched);
        _arrowRight.setOnTouchListener(arrowButtonTouched);
        _arrowDown.setOnTouchListener(arrowButtonTouched);
    }

    /**
     * Commands are silently dropped until setControlListener has been called.
     */
    private void sendCMD(int cmd) {
        if (_commandDelegate != null) {
            _commandDelegate.doCommand(cmd);
        }
    }

    /**
     * A null delegate throws NullPointerException; a later call replaces the earlier delegate.
     */
    public void setControlListener(ArrowControlDelegate del) {
        if (del == null) {
            throw new NullPointerException();
        }

        _commandDelegate = del;
    }

    /**
     * Finds the view by its id inside this layout rather than using the view it was given, so each
     * button id in the layout has to be unique.
     */
    private void setImageViewFromResource(int id, int resource) {
        _tempImageButton = (ImageView) findViewById(id);
        _tempImageButton.setImageResource(resource);
    }

    /**
     * Builds item labels from the branded position word plus 1 to 4, for example "Position 1"
     * through "Position 4" if that word is "Position". isLoad is final so the item listener can
     * read it.
     */
    private void showLoadSaveDialog(String title, final boolean isLoad) {
        String[] cameraPositions = new String[4];
        String posString = Branding.getString(R.string.Common_Position);

        for (int i = 0; i < 4; ++i) {
            cameraPositions[i] = posString + " " + (i+1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(title);
        builder.setCancelable(true);

        builder.setNegativeButton(Branding.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setItems(cameraPositions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int camCommand;

                // load/save position commands for positions 1 to 4, stop otherwise
                if (isLoad) {
                    // Item index 0 to 3 maps to load commands 31, 33, 35 and 37, each one higher
                    // than the save command for the same item.
                    switch (which) {
                        case 0:
                            camCommand = 31;
                            break;
                        case 1:
                            camCommand = 33;
                            break;
                        case 2:
                            camCommand = 35;
                            break;
                        case 3:
                            camCommand = 37;
                            break;
                        default:
                            camCommand = 1;
                            break;
                    }
                }
                else {
                    // Item index 0 to 3 maps to save commands 30, 32, 34 and 36.
                    switch (which) {
                        case 0:
                            camCommand = 30;
                            break;
                        case 1:
                            camCommand = 32;
                            break;
                        case 2:
                            camCommand = 34;
                            break;
                        case 3:
                            camCommand = 36;
                            break;
                        default:
                            camCommand = 1;
                            break;
                    }
                }

                sendCMD(camCommand);
            }
        });

        builder.show();
    }
}
