package com.lannotro.ftt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

public final class FTTSystemText // final class, static method(s), and private constructor for utility
{
    private FTTSystemText()
    {
        // don't instantiate me bro
    }
    
    // Renders the text into an ALPHA_8 bitmap of the given size, growing or shrinking the text size until
    // it is the largest that fits the map height, and returns the raw pixels.
    public static byte[] RenderSystemText( String sText, int iMapWidth, int iMapHeight, int iTextAlignment )
    {
        // ALPHA_8 stores one byte per pixel, so the returned array has width * height bytes.
        Bitmap bitmap = Bitmap.createBitmap( iMapWidth, iMapHeight, Bitmap.Config.ALPHA_8 );
        
        Canvas canvas = new Canvas( bitmap );

        bitmap.eraseColor( 0 );

        // Update the target rect of the bitmap with the text.
        Paint paint = new Paint();
        paint.setAntiAlias( true );
        // Only alpha is kept in ALPHA_8; 255 marks full glyph coverage.
        paint.setARGB( 255, 0,0,0 );

        final String fontName = "sans-serif-black";
        float fTestHeight;

        Typeface typeface = Typeface.create(fontName, Typeface.BOLD);
        paint.setTypeface(typeface !=null ? typeface : Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // For example, a 64 px map starts at size 49.
        int iTextHeight = iMapHeight * 78/100; // starting text size
        int iHeightAdjust = 1;
        
        paint.setTextSize( iTextHeight );      
        Paint.FontMetrics fm = paint.getFontMetrics();
        fTestHeight = (fm.bottom - fm.top); 
        // Shrink if the start size is too tall, otherwise grow.
        iHeightAdjust = (fTestHeight > iMapHeight) ? -1 : 1;

        // Growing stops at the first size that is too tall and turns to shrinking. Shrinking stops
        // at the first size that fits, so the result is the largest fitting size.
        while( true )
        {
            //text size is changed, get height of metrics for that size	                                            
            iTextHeight+= iHeightAdjust;
            paint.setTextSize( iTextHeight );
            fm = paint.getFontMetrics();

            fTestHeight = (fm.bottom - fm.top); 
            int iHeightAdjustNew = (fTestHeight > iMapHeight) ? -1 : 1;
            
            if( iHeightAdjustNew != iHeightAdjust )
            {
                if( iHeightAdjust > 0 )
                {
                    iHeightAdjust = -iHeightAdjust; // went too far, step back to the last size that fit
                }
                else
                {
                	// we're done, the current size fits the map height
                    float fStroke = paint.measureText( sText );
                    if( fStroke > (float)iMapWidth ) // if the stroke is too big, scale it so that the used text will fit within the bounds
                    {
                        // Only a horizontal squeeze, leaving the height alone. For example, a
                        // width of 200 against a measured 250 gives scale 0.8.
                        paint.setTextScaleX( iMapWidth / fStroke );
                    }
                    
                    switch( iTextAlignment )
                    {
                    // 1 aligns right, 2 centres, and any other value aligns left.
                    default:
                        paint.setTextAlign(Paint.Align.LEFT);
                        // A baseline at -fm.top puts the top of the tallest glyph on row 0.
                        canvas.drawText( sText, 0, iTextHeight*0 - fm.top, paint );
                        break;
                    case 1:
                        paint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText( sText, iMapWidth, iTextHeight*0 - fm.top, paint );
                        break;
                    case 2:
                        canvas.drawText( sText, iMapWidth/2, iTextHeight*0 - fm.top, paint );
                        break;                
                    }
                    
                    ByteBuffer buffer = ByteBuffer.allocate(iMapWidth * iMapHeight);
                    bitmap.copyPixelsToBuffer(buffer);
                    // Pixels were already copied into the buffer, so recycling does not affect the
                    // returned array.
                    bitmap.recycle();
                    
                    return(buffer.array());
                }
            }
        }
    }
}
