/*
 * Parses a binary sprite pack into tables of image regions, sequences, primitive shapes, frame
 * timings and per-row parameters. It then uses those tables to advance animations and draw them.
 * load must run first; advance and draw only read the arrays it fills. advance works on a
 * caller-owned int[] whose slots hold the current image id, sequence, frame index and tick
 * counter. draw walks one sequence's ops, blitting image regions, which may be mirrored or
 * rotated, or drawing rectangles, lines and arcs. Each of these is culled against a 240×340
 * screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/*
 * 精灵动画数据: 帧矩形、序列、图形原语与帧参数
 */
public final class SpriteData {
    
    /// 版本标识
    public int version;

    /**
     * Each region takes 5 shorts: image slot, source x, source y, width and height. Ops address a
     * region by index × 5.
     */
    private short[] frameTable;       
    /**
     * Each op takes 4 shorts per sequence: transform flags, a region index or a negative primitive
     * kind, then two values. For a region these are the x and y offsets; for a primitive, a shape
     * index and an x offset.
     */
    private short[][] sequenceOps;    
    /**
     * Each row stores pairs of values: frame id, then duration in advance calls.
     */
    private short[][] frameData;      
    /**
     * Every sequence gets exactly 4 values here, left at zero when the stream omits them.
     */
    private short[][] offsetsA;      
    private short[][] offsetsB;       
    /**
     * Shape rows hold 5 shorts: y offset, width, height, then the high and low halves of a packed
     * value. In that value, bit 0 picks fill and the remaining value shifted right by 4 is the
     * color.
     */
    private short[][] rectShapes;     
    private short[][] markerShapes;   
    private short[][] lineShapes;    
    private short[][] arcShapes;      
    /**
     * Counts are stored as bytes, so a row longer than 127 frames wraps negative.
     */
    private byte[] frameCounts;      
    /**
     * Holds 5 bytes per frameData row. Byte 0 comes from a flag's high nibble; bytes 1–4 are
     * optional and stay 0 when absent.
     */
    public byte[] frameParams;     
    /**
     * Read as unsigned 16-bit values, 0..65535.
     */
    public int[] indices;
    /*
     *  从数据流加载并解析数据包。
     *
     *  头部先给出各字段的存储类型 (0: 字节, 1: 短整型, 其他: 整型)
     *  以及各表的数量，随后依次读取：
     *   - indices[]      ->  索引表
     *   - frameTable[]   ->  帧矩形列表 (每项 5 个值)
     *   - sequenceOps[]  ->  序列指令
     *   - offsetsA[]     ->  X 轴对齐偏移量
     *   - offsetsB[]     ->  Y 轴对齐偏移量
     *   - rectShapes[]   ->  矩形图形原语
     *   - markerShapes[] ->  标记原语
     *   - lineShapes[]   ->  线条原语
     *   - arcShapes[]    ->  圆弧原语
     *   - frameData[]    ->  帧数据表
     *   - frameCounts[]  ->  每个序列包含的帧数
     *   - frameParams[]  ->  帧参数
     */
    public final void load(DataInputStream in) throws Exception {
        
        /// 加载版本标识
        version = in.readInt();
        
        // 头部: 字段存储类型与各表数量
        int frameValueType, frameTableSize, offsetType, sequenceCount, opValueType, frameIdType, frameDataCount, paramType, tableCount, rectShapeCount, markers, lines, arcs;
        // The header order is fixed. Type fields are unsigned bytes and counts are unsigned
        // shorts, so each table holds at most 65535 entries.
        frameValueType = readValue(in, 0, true);
        frameTableSize = readValue(in, 1, true);
        offsetType     = readValue(in, 0, true);
        sequenceCount  = readValue(in, 1, true);
        opValueType    = readValue(in, 0, true);
        frameIdType    = readValue(in, 0, true);
        frameDataCount = readValue(in, 1, true);
        paramType      = readValue(in, 0, true);
        tableCount     = readValue(in, 0, true);
        rectShapeCount = readValue(in, 1, true);
        markers        = readValue(in, 1, true);
        lines          = readValue(in, 1, true);
        arcs           = readValue(in, 1, true);
        
        // 图形原语的填充计数器
        int rectIdx = 0;
        // Shapes fill their arrays in stream order across all sequences. Each header count must be
        // at least the number of ops of that kind, or the fill overruns the array.
        int markerIdx = 0;
        int lineIdx = 0;
        int arcIdx = 0;

        // 实例化顶层数组
        rectShapes   = new short[rectShapeCount][];
        markerShapes = new short[markers][];
        lineShapes   = new short[lines][];
        arcShapes    = new short[arcs][];
        indices      = new int[tableCount];
        for (int i = 0; i < tableCount; i++) {
            
            indices[i] = in.readUnsignedShort();
        }
        
        // 读取帧矩形
        frameTable = new short[frameTableSize * 5];
        // The frame table takes frameTableSize × 5 values in the header's frameValueType width,
        // read unsigned.
        for (int i = 0; i < frameTableSize * 5; i++) {
            
            frameTable[i] = (short) readValue(in, frameValueType, true);
        }
        
        // 读取序列操作
        int tmp;
        sequenceOps = new short[sequenceCount][];
        offsetsA    = new short[sequenceCount][];
        offsetsB    = new short[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            
            /// 读取组合偏移量标记
            tmp = readValue(in, 0, false);
            // Allocating zeros up front lets getOffsetX and getOffsetY work for sequences whose
            // flag omits offsets.
            offsetsA[i] = new short[4];
            offsetsB[i] = new short[4];

            /// 高 4 位 -> 是否存在 offsetsA
            if (((tmp >> 4) & 0xFF) > 0) {
                
                for (int j = 0; j < 4; j++) {
                    
                    offsetsA[i][j] = (short) readValue(in, offsetType, false);
                }
            }
            
            /// 低 4 位 -> 是否存在 offsetsB
            if ((tmp & 0x0F) > 0) {
                
                for (int j = 0; j < 4; j++) {
                    
                    offsetsB[i][j] = (short) readValue(in, offsetType, false);
                }
            }
            
            /// 当前序列中的操作数
            int opCount = readValue(in, 1, true);
            // Ops are stored flat, 4 slots each, so op j starts at j × 4.
            sequenceOps[i] = new short[opCount * 4];
            for (int j = 0; j < opCount; j++) {
                
                // Slot 0 holds the transform flags that draw tests, read as an unsigned byte.
                sequenceOps[i][j * 4 + 0] = (short) readValue(in, 0, true);
                sequenceOps[i][j * 4 + 1] = (short) readValue(in, opValueType, false);
                sequenceOps[i][j * 4 + 2] = (short) readValue(in, opValueType, false);
                sequenceOps[i][j * 4 + 3] = (short) readValue(in, opValueType, false);
                // A kind of -1 to -4 means five more shape values follow inline in the stream. Any
                // other value reads nothing extra and is treated as a frameTable index.
                if (sequenceOps[i][j * 4 + 1] == -1) {                   
                    
                    rectShapes[rectIdx] = new short[5];
                    rectShapes[rectIdx][0] = (short) readValue(in, opValueType, false);
                    rectShapes[rectIdx][1] = (short) readValue(in, opValueType, false);
                    rectShapes[rectIdx][2] = (short) readValue(in, opValueType, false);
                    rectShapes[rectIdx][3] = (short) readValue(in, opValueType, false);
                    rectShapes[rectIdx][4] = (short) readValue(in, opValueType, false);
                    rectIdx++;
                } else if (sequenceOps[i][j * 4 + 1] == -2) {                   
                    
                    markerShapes[markerIdx] = new short[5];
                    markerShapes[markerIdx][0] = (short) readValue(in, opValueType, false);
                    markerShapes[markerIdx][1] = (short) readValue(in, opValueType, false);
                    markerShapes[markerIdx][2] = (short) readValue(in, opValueType, false);
                    markerShapes[markerIdx][3] = (short) readValue(in, opValueType, false);
                    markerShapes[markerIdx][4] = (short) readValue(in, opValueType, false);
                    markerIdx++;
                } else if (sequenceOps[i][j * 4 + 1] == -3) {                   
                    
                    lineShapes[lineIdx] = new short[5];
                    lineShapes[lineIdx][0] = (short) readValue(in, opValueType, false);
                    lineShapes[lineIdx][1] = (short) readValue(in, opValueType, false);
                    lineShapes[lineIdx][2] = (short) readValue(in, opValueType, false);
                    lineShapes[lineIdx][3] = (short) readValue(in, opValueType, false);
                    lineShapes[lineIdx][4] = (short) readValue(in, opValueType, false);
                    lineIdx++;
                } else if (sequenceOps[i][j * 4 + 1] == -4) {                   
                    
                    arcShapes[arcIdx] = new short[5];
                    arcShapes[arcIdx][0] = (short) readValue(in, opValueType, false);
                    arcShapes[arcIdx][1] = (short) readValue(in, opValueType, false);
                    arcShapes[arcIdx][2] = (short) readValue(in, opValueType, false);
                    arcShapes[arcIdx][3] = (short) readValue(in, opValueType, false);
                    arcShapes[arcIdx][4] = (short) readValue(in, opValueType, false);
                    arcIdx++;
                }
            }
        }

        // 读取帧数据行
        frameData = new short[frameDataCount][];
        frameCounts = new byte[frameDataCount];
        frameParams = new byte[frameDataCount * 5];
        for (int i = 0; i < frameDataCount; i++) {
            
            // The frame count is read as a signed short but kept as a byte; the pair array is
            // sized from the full value.
            tmp = readValue(in, 1, false);
            frameCounts[i] = (byte) tmp;
            frameData[i] = new short[tmp * 2];
            
            /// 读取每帧的偶对 -> (帧 ID, 持续时间)
            for (int j = 0; j < tmp; j++) {
                
                // The frame id is read unsigned in the header's width. The duration that follows
                // is always a signed byte.
                frameData[i][j * 2] = (short) readValue(in, frameIdType, true);
                frameData[i][j * 2 + 1] = (short) readValue(in, 0, false);
            }
            
            /// 参数标记: 高 4 位存入首字节, 低 4 位表示是否还有 4 个参数字节
            tmp = readValue(in, 0, false);
            // Byte 0 takes the high nibble, 0..15. For example, 0x31 stores 3 and then reads four
            // more parameters; 0x30 stores 3 and leaves the rest 0.
            frameParams[i * 5 + 0] = (byte) ((tmp & 0xF0) >> 4);
            
            /// 读取剩余的 4 个参数字节（若存在）
            if ((tmp & 0x0F) != 0) {
                
                for (int j = 1; j < 5; j++) {
                    
                    frameParams[i * 5 + j] = (byte) readValue(in, paramType, false);
                }
            }
        }
    }
    
    /**
     *  根据标记类型返回一个值 - 0:Byte / 1:Short / 其他:Int。
     */
    private static int readValue(DataInputStream in, int type, boolean unsigned) throws IOException {
        
        // The unsigned flag only matters for bytes and shorts; type values other than 0 and 1
        // always read a 4-byte int.
        if (type == 0) return (unsigned ? in.readUnsignedByte() : in.readByte());
            else if (type == 1) return (unsigned ? in.readUnsignedShort() : in.readShort());
                else return in.readInt();
    }
    
    /**
     *  返回帧的图片标识
     */
    public final int getFrameId(int seqId, int frameId) {

        // Shifting the frame index left by 1 selects the first value of its pair. The 0xFFFF mask
        // yields 0..65535.
        return frameData[seqId][frameId << 1] & 0xFFFF;
    }

    /**
     *  动画序列中上下文结构的索引
     */
    private static final int SEQ_ID           = 1;                   /// 序列 ID
    /**
     * State array layout: slot 0 holds the current frame's image id, and the slots named here hold
     * sequence, frame index and tick counter.
     */
    private static final int FRAME_ID         = 2;                   /// 帧 ID
    private static final int COUNTER          = 3;                   /// 动画计时
    /**
     *  推进动画计时器并进行帧切换的逻辑
     */
    public final boolean advance(int[] sprite, boolean loop) {

        // The counter is bumped before the test, so a frame with duration 3 holds for calls 1 and
        // 2 and moves on at call 3. Durations of 0 or 1 advance on every call.
        sprite[COUNTER]++;
        if (sprite[COUNTER] < frameData[sprite[SEQ_ID]][(sprite[FRAME_ID] << 1) + 1]) {
            
            return false;
        }
        sprite[FRAME_ID]++;
        boolean ended = false;
        // Past the last frame, a looping sequence wraps to 0 and a non-looping one stays on its
        // last frame. Both cases return true, and a held last frame returns true again each time
        // its duration elapses.
        if (sprite[FRAME_ID] > (frameCounts[sprite[SEQ_ID]] - 1)) {
            
            if (loop) {
                
                sprite[FRAME_ID] = 0;
            } else {
                
                sprite[FRAME_ID]--;
            }
            ended = true;
        }
        // Slot 0 is refreshed only on a frame change, and the counter restarts at 0.
        sprite[0] = getFrameId(sprite[SEQ_ID], sprite[FRAME_ID]);
        sprite[COUNTER] = 0;
        return ended;
    }

    /**
     *  按给定变换渲染序列。
     */
    public final void draw(Graphics g, Actor actor, int actor_x, int actor_y, int seqId, boolean flipX, boolean flipY) {

        /// 提取当前操作
        short[] frameOps = sequenceOps[seqId];

        /// 遍历序列操作
        short[] fData = actor.frames;
        int rectOfs;
        short rectID;
        short imageIdx;
        short rectX, rectY, rectW, rectH;
        int xTrans, regMask;
        short vx, vy, hor, ver;
        boolean regHor, regVer;
        int renX, renY;
        // Ops are consumed 4 slots at a time; the kind in slot 1 is multiplied by 5 so the
        // primitive cases compare against -5, -10, -15 and -20.
        for (int i = 0; i < frameOps.length; i += 4) {

            /// 计算序列表中的偏移量
            rectOfs = frameOps[i + 1];

            /// 判定操作类型 ( * 5 刚好为 rectOfs 对 frameTable[] 的偏移量)
            rectOfs *= 5;

            /// 矩形
            if(rectOfs == -1 * 5) {
                
                // Rectangle: slot 2 indexes rectShapes, slot 3 is the x offset, and the y offset
                // comes from the shape itself.
                rectID = frameOps[i + 2];
                vx = frameOps[i + 3];
                vy = rectShapes[rectID][0];
                hor = rectShapes[rectID][1];
                ver = rectShapes[rectID][2];
                // Flipping mirrors the box around the actor. With actor_x 100, vx 10 and width 20,
                // the box starts at 110 unflipped and at 70 flipped. Boxes entirely outside
                // 240×340 are skipped before any color change.
                renX = (flipX) ? actor_x - vx - hor : actor_x + vx;
                renY = (flipY) ? actor_y - vy - ver : actor_y + vy;
                
                /// 剪枝
                if((renX + hor <= 0) || (renX >= 240) || (renY + ver <= 0) || (renY >= 340)) continue;
                
                /// 设置画笔颜色
                g.setColor(((rectShapes[rectID][3]) << 16 | (rectShapes[rectID][4] & 0xFFFF)) >> 4);
                /// 画笔模式
                if(((rectShapes[rectID][3]) << 16 | (rectShapes[rectID][4] & 0xFFFF)) % 2 != 0) g.fillRect(renX, renY, hor, ver);
                    else g.drawRect(renX, renY, hor, ver);
            
            /// 仅设置颜色
            } else if(rectOfs == -2 * 5) {
                
                // Marker: nothing is drawn. Only the Graphics color changes, and it stays set for
                // later drawing.
                rectID = frameOps[i + 2];
                vx = frameOps[i + 3];
                vy = markerShapes[rectID][0];
                hor = markerShapes[rectID][1];
                ver = markerShapes[rectID][2];
                renX = (flipX) ? actor_x - vx - hor : actor_x + vx;
                renY = (flipY) ? actor_y - vy - ver : actor_y + vy;
                /// 剪枝
                if((renX + hor <= 0) || (renX >= 240) || (renY + ver <= 0) || (renY >= 340)) continue;
                /// 设置画笔颜色
                g.setColor(((markerShapes[rectID][3]) << 16 | (markerShapes[rectID][4] & 0xFFFF)) >> 4);
            /// 线
            } else if(rectOfs == -3 * 5) {
                
                // Line: drawn from the mirrored start point to start + (width, height), using the
                // packed color.
                rectID = frameOps[i + 2];
                vx = frameOps[i + 3];
                vy = lineShapes[rectID][0];
                hor = lineShapes[rectID][1];
                ver = lineShapes[rectID][2];
                renX = (flipX) ? actor_x - vx - hor : actor_x + vx;
                renY = (flipY) ? actor_y - vy - ver : actor_y + vy;
                /// 剪枝
                if((renX + hor <= 0) || (renX >= 240) || (renY + ver <= 0) || (renY >= 340)) continue;
                /// 设置画笔颜色
                g.setColor(((lineShapes[rectID][3]) << 16 | (lineShapes[rectID][4] & 0xFFFF)) >> 4);
                /// 画笔模式
                if(((lineShapes[rectID][3]) << 16 | (lineShapes[rectID][4] & 0xFFFF)) % 2 != 0) g.drawLine(renX, renY, renX + hor, renY + ver);
                    else g.drawLine(renX, renY, renX + hor, renY + ver);
            /// 弧
            } else if(rectOfs == -4 * 5) {
                
                // Arc: culled with Actor.inRange against the 240×340 screen, then drawn as a full
                // 360° ellipse in the box, filled when bit 0 of the packed value is set.
                rectID = frameOps[i + 2];
                vx = frameOps[i + 3];
                vy = arcShapes[rectID][0];
                hor = arcShapes[rectID][1];
                ver = arcShapes[rectID][2];
                renX = (flipX) ? actor_x - vx - hor : actor_x + vx;
                renY = (flipY) ? actor_y - vy - ver : actor_y + vy;
                              
                /// 剪枝
                if(!Actor.inRange(renX, renY, hor, ver, 0, 0, 240, 340)) continue;
                
                /// 设置画笔颜色
                g.setColor(((arcShapes[rectID][3]) << 16 | (arcShapes[rectID][4] & 0xFFFF)) >> 4);
                /// 画笔模式
                if(((arcShapes[rectID][3]) << 16 | (arcShapes[rectID][4] & 0xFFFF)) % 2 != 0) g.fillArc(renX, renY, hor, ver, 0, 360);
                    else g.drawArc(renX, renY, hor, ver, 0, 360);
            /// 渲染区域
            } else {
                
                /// 帧矩形: 图像索引 + 区域 X + 区域 Y + 宽 + 高
                xTrans   = frameOps[i]     & 0xFF;
                // rectOfs is already index × 5 here, so region 3 reads frameTable[15..19].
                imageIdx = frameTable[rectOfs + 0];
                rectX    = frameTable[rectOfs + 1];
                rectY    = frameTable[rectOfs + 2];
                rectW    = frameTable[rectOfs + 3];
                rectH    = frameTable[rectOfs + 4];
                // Flag bits: bit 0 mirrors horizontally and bit 1 vertically, each XORed with the
                // actor's flip. Bit 2 marks a rotated region, which swaps width and height.
                regHor = flipX ^ ((xTrans & 0x01) != 0);
                regVer = flipY ^ ((xTrans & 0x02) != 0);
                regMask = (xTrans & 0x04) != 0 ? 0x04 : 0x00;
                // The anchor is the actor position plus the op's offsets in slots 2 and 3,
                // mirrored by the actor's flip.
                int fx = (flipX ? actor_x - frameOps[i+2] : actor_x + frameOps[i+2]);
                int fy = (flipY ? actor_y - frameOps[i+3] : actor_y + frameOps[i+3]);
                hor = regMask != 0 ? rectH : rectW;
                ver = regMask != 0 ? rectW : rectH;
                // When the horizontal mirror and rotation differ, the region extends left of the
                // anchor; a vertical mirror extends it upward. After that the box is culled
                // against 240×340.
                renX = fx - ((regHor ^ (regMask != 0)) ? hor : 0);
                renY = fy - (regVer ? ver : 0);
                
                /// 剪枝
                if((renX + hor <= 0) || (renX >= 240) || (renY + ver <= 0) || (renY >= 340)) continue;
                
                /// 计算变换方式
                rectID = fData[imageIdx];
                int regTrans = 0, regTrans2 = 0;
                // Transform codes follow the MIDP Sprite constants. Without rotation, no mirror
                // gives 0 (TRANS_NONE), horizontal gives 2 (TRANS_MIRROR), vertical gives 1
                // (TRANS_MIRROR_ROT180) and both give 3 (TRANS_ROT180). Rotated regions yield 4–7.
                if (regMask != 0) {

                    regTrans = (regHor ? 0 : 1) + (regVer ? 2 : 0);
                    regTrans2 = 4;
                } else {

                    regTrans = regHor ? 2 : 0;
                    regTrans2 = regVer ? 1 : 0;
                }

                /// 渲染
                if ((regTrans + regTrans2) == 0) {

                    // For an untransformed region, the whole image is drawn under a clip so that
                    // source (rectX, rectY) lands at the target point. The clip is then reset to
                    // the full 240×340 screen, replacing any clip the caller had set.
                    g.setClip(renX, renY, rectW, rectH);
                    g.drawImage(Game.images[rectID], renX - rectX, renY - rectY, 0);
                    g.setClip(0, 0, 240, 340);
                } else {

                    // Transformed regions go through drawRegion, with anchor 0 meaning top-left.
                    g.drawRegion(Game.images[rectID], rectX, rectY, rectW, rectH, regTrans + regTrans2, renX, renY, 0);
                }
            }
        }
    }
    
    /**
     *  返回X轴对齐标记
     */
    public final short getOffsetX(int sequenceId, int index, boolean flip) {
        
        // When flipped, index 0 and index 2 swap and change sign. With offsets {-5, 0, 7, 3},
        // index 0 returns -7 and index 2 returns 5; indexes 1 and 3 are returned unchanged.
        if (flip) {
            
            if (index == 0)      return (short)-offsetsA[sequenceId][2];
            else if (index == 2) return (short)-offsetsA[sequenceId][0];
            else                 return offsetsA[sequenceId][index];
        }
        
        return offsetsA[sequenceId][index];
    }
    
    /**
     * 返回Y轴对齐标记
     */
    public final short getOffsetY(int sequenceId, int index, boolean flip) {
        
        // Applies the same swap-and-negate rule as getOffsetX to the Y table.
        if (flip) {
            
            if (index == 0)      return (short)-offsetsB[sequenceId][2];
            else if (index == 2) return (short)-offsetsB[sequenceId][0];
            else                 return offsetsB[sequenceId][index];
        }
        
        return offsetsB[sequenceId][index];
    }
}
