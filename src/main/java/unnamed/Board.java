/*
 * Plays five-in-a-row on a 22 by 22 grid whose one-cell border is marked 4, leaving a 20 by 20
 * playing area. The cell array holds three 484-cell layers. The first holds cell types: 0 empty, 1
 * and 2 stones, 3 an empty candidate within two steps of a stone, 4 border. The other two hold
 * per-cell scores for player 1 and for player 2. placeStone keeps the candidate marks and both
 * score layers current around each new stone. Searches place stones only on copies, and
 * findBestMove takes immediate wins and blocks before running an aspiration-window alpha-beta
 * search.
 */
package unnamed;

import java.util.Vector;

public final class Board
{
    public int cells[];
    /**
     * Steps to the eight neighbours on a row width of 22: plus or minus 1 horizontally, 22
     * vertically, and 21 or 23 diagonally.
     */
    private int neighbourOffsets[] = {
        -23, -22, -21, -1, 1, 21, 22, 23
    };

    /**
     * Indexed as [stones][gap][blocked]: the stone count capped at 4, whether one gap splits the
     * run, and whether an end is blocked. For example, three stones with no gap and open ends
     * score 400, but only 80 once one end is blocked.
     */
    private static int patternScores[][][];

    static
    {
        patternScores = new int[5][2][2];
        patternScores[0][0][0] = 0;
        patternScores[0][0][1] = 0;
        patternScores[0][1][0] = 0;
        patternScores[0][1][1] = 0;

        patternScores[1][0][0] = 10;
        patternScores[1][0][1] = 2;
        patternScores[1][1][0] = 8;
        patternScores[1][1][1] = 0;

        patternScores[2][0][0] = 42;
        patternScores[2][0][1] = 10;
        patternScores[2][1][0] = 42;
        patternScores[2][1][1] = 8;

        patternScores[3][0][0] = 400;
        patternScores[3][0][1] = 80;
        patternScores[3][1][0] = 120;
        patternScores[3][1][1] = 80;

        patternScores[4][0][0] = 1024;
        patternScores[4][0][1] = 1024;
        patternScores[4][1][0] = 80;
        patternScores[4][1][1] = 80;
    }

    /**
     * Last search result per player, indexed by player 1 or 2, used to centre the next search
     * window.
     */
    private int lastScore[] = {0, 0, 0};

    public final Cell createMove()
    {
        return new Cell(this);
    }

    public Board()
    {
        // All cells start at 0 with no border, so clear must run before play to set the 4 cells
        // that placeStone rejects and that end its score walks.
        cells = new int[484 * 3];
    }

    /**
     * Copies all three layers so a search can place stones on the copy while this board's types
     * and scores stay intact.
     */
    private Object copyBoard()
    {
        Board board = new Board();
        for(int ct = 0; ct < 484 * 3; ct++)
            board.cells[ct] = cells[ct];

        return board;
    }

    /**
     * Zeroes every layer, then marks the outer frame as border: y*22 is the left column,
     * (y+1)*22-1 the right, x the top row and 483-x the bottom row.
     */
    public final void clear()
    {
        for(int ct = 0; ct < 484 * 3; ct++)
            cells[ct] = 0;

        for(int y = 0; y < 22; y++)
        {
            for(int x = 0; x < 22; x++)
                cells[y * 22 + x] = 0;

        }

        for(int y = 0; y < 22; y++)
        {
            cells[(y + 1) * 22 - 1] = 4;
            cells[y * 22] = 4;
        }

        for(int x = 0; x < 22; x++)
        {
            cells[484 - x - 1] = 4;
            cells[x] = 4;
        }

    }

    /**
     * Counts the player's stones touching pos on both sides along one axis, not counting pos
     * itself. Four or more means a stone at pos would complete five. Each walk ends at the first
     * cell that is not the player's, such as an empty, opponent or border cell.
     */
    private boolean hasFourInDirection(int pos, int direction, int player)
    {
        int count = 0;
        int ct;
        for(ct = 1; cells[pos + direction * ct] == player; ct++)
            count++;
        for(ct = 1; cells[pos - direction * ct] == player; ct++)
            count++;
        if(count >= 4)
            return true;
        return false;
    }

    /**
     * Tries the diagonals 21 and 23, the vertical 22 and the horizontal 1, and stops at the first
     * axis that would give five.
     */
    private boolean hasFourAt(int pos, int player)
    {
        if(hasFourInDirection(pos, 21, player))
            return true;
        if(hasFourInDirection(pos, 22, player))
            return true;
        if(hasFourInDirection(pos, 23, player))
            return true;
        if(hasFourInDirection(pos, 1, player))
            return true;
        return false;
    }

// collects the line through pos into the vector; returns true only if it holds five stones
    private boolean collectLine(Vector line, int pos, int direction, int player)
    {
        int count = 0;
        int ct;
        for(ct = 1; cells[pos + direction * ct] == player; ct++)
        {
            line.addElement(new Integer(pos + direction * ct));
            count++;
        }

        for(ct = 1; cells[pos - direction * ct] == player; ct++)
        {
            line.addElement(new Integer(pos - direction * ct));
            count++;
        }

        line.addElement(new Integer(pos));
        if(count >= 4)
            return true;
        return false;
    }

    public final boolean collectFour(Vector line, int pos, int player)
    {
        // The vector is cleared before each axis, so on true it holds only the winning line with
        // pos included; on false it keeps the horizontal line's cells.
        line.removeAllElements();
        if(collectLine(line, pos, 21, player))
            return true;
        line.removeAllElements();
        if(collectLine(line, pos, 22, player))
            return true;
        line.removeAllElements();
        if(collectLine(line, pos, 23, player))
            return true;
        line.removeAllElements();
        if(collectLine(line, pos, 1, player))
            return true;
        return false;
    }

    public final boolean placeStone(int pos, int player)
    {
        // Rejects indexes outside the type layer, border cells and cells already holding a stone;
        // only empty (0) and candidate (3) cells are accepted.
        if(pos < 0 || pos >= 484)
            return false;
        if(cells[pos] == 4)
            return false;
        if(cells[pos] != 3 && cells[pos] != 0)
            return false;
        cells[pos] = player;
        // Marks empty cells up to two steps away in all eight directions as candidates; border
        // cells hold 4, not 0, so they are never marked.
        for(int j = 0; j < 8; j++)
        {
            for(int d = 1; d <= 2; d++)
            {
                int p;
                if((p = pos + neighbourOffsets[j] * d) >= 0 && p < 484 && cells[p] == 0)
                    cells[p] = 3;
            }

        }

        // Rescores for player 1 every candidate up to five steps out in each direction, ending a
        // direction at the border. The stone's own cell is no longer 3, so it gets no score.
        for(int j = 0; j < 8; j++)
        {
            for(int d = 1; d <= 5; d++)
            {
                int p;
                if((p = pos + neighbourOffsets[j] * d) >= 0 && p < 484)
                {
                    int type;
                    if((type = cells[p]) == 3)
                    {
                        int score = evaluateCell(p, 1);
                        cells[p + 484] = score;
                    }
                    if(type == 4)
                        break;
                }
            }

        }

        // The same walk for player 2, writing into the third layer.
        for(int j = 0; j < 8; j++)
        {
            for(int d = 1; d <= 5; d++)
            {
                int p;
                if((p = pos + neighbourOffsets[j] * d) >= 0 && p < 484)
                {
                    int type;
                    if((type = cells[p]) == 3)
                    {
                        int score = evaluateCell(p, 2);
                        cells[p + 484 * 2] = score;
                    }
                    if(type == 4)
                        break;
                }
            }

        }

        return true;
    }

// scans single line in given direction and fills the bounds object.
    private void scanLine(int pos, int direction, int player, Bounds sb)
    {
        // solidLength counts only the stones directly next to pos; runLength also counts stones
        // past one gap.
        sb.gapped = 0;
        sb.blocked = 0;
        int opponent = opponent(player);
        int ct = 0;

        // find initial run of player stones
        do
            ct++;
        while((cells[pos + ct * direction] == player));

        sb.solidLength = ct - 1;
        sb.runLength = ct - 1;

        if(sb.runLength == 0)  // no stones in this direction
            return;

        // This is the cell that ended the run. Only an empty or candidate cell there can be
        // followed by more stones across a gap.
        int type = cells[pos + ct * direction];
        if(type == 4 || type == opponent)
            sb.blocked = 1;  // blocked by boundary or opponent
        else
        {
            // cell after the gap that follows the run
            int nextType = cells[pos + (ct + 1) * direction];
            if(nextType == player)
            {
                sb.gapped = 1;  // run continues past a gap
                do
                    ct++;
                while((cells[pos + ct * direction] == player));

                type = cells[pos + ct * direction];
                if(type == 4 || type == opponent)
                    sb.blocked = 1;  // blocked by boundary or opponent

                // Example: with X X, empty, X, O beyond pos, the first walk stops at ct 3
                // (solidLength 2) and the second at ct 5 on O. runLength is then 3, the stones
                // without the gap, and blocked is set.
                sb.runLength = ct - 2;  // gap adjustment
            }
        }
    }

// evaluates the potential value in given direction
    private int evaluateLine(int pos, int direction, int player)
    {
        // Scans both ways from pos as if a stone stood there. If the two solid runs together reach
        // 4, pos would complete five and the win value 16384 is returned before any capping.
        Bounds sb = new Bounds(this);
        scanLine(pos, direction, player, sb);
        int blockedSides = sb.blocked;       // blocked on forward side
        int gaps = sb.gapped;          // gap flag
        int stones = sb.runLength;        // stones in the run
        int total = sb.solidLength;      // contiguous run length

        scanLine(pos, -direction, player, sb);  // Now check the other direction
        blockedSides += sb.blocked;
        gaps += sb.gapped;
        stones += sb.runLength;
        if((total += sb.solidLength) >= 4)  // five in a row?
            return 16384;
        // Example: X X open on one side and X open on the other give total 3, stones 3, no gaps
        // and no blocks, so the table yields 400.
        if(stones > 4)  // stones bound
            stones = 4;
        if(blockedSides == 2)  // both sides blocked?
        {
            if(stones + gaps < 4)  // possible further run virtually impossible?
                stones = 0;
            // blockedSides is reset to 1 so it fits the table's last index; a run with no room to
            // reach five has already been zeroed.
            blockedSides = 1;
        }
        if(gaps == 2)  // two-gaps?
        {
            // Gaps on both sides count as one gap but cost two stones: 4 stones with two gaps
            // become 2 stones with one gap.
            stones -= 2;
            if(stones < 0)
                stones = 0;
            gaps = 1;
        }
        return patternScores[stones][gaps][blockedSides];  // return line by line evaluation
    }

// scores a candidate cell for the given player, with a bonus for several strong lines
    private int evaluateCell(int pos, int player)
    {
        // Lines scoring 10 or more count as strong. Two strong lines multiply the sum by 3/2, and
        // three also double a result still under 80. Example: three lines of 10 give 30, then 45,
        // then 90. The result is capped at 16384.
        int strongLines = 0;

        int v = evaluateLine(pos, 23, player);
        int sum = 0 + v;
        if(v >= 10)
            strongLines++;

        v = evaluateLine(pos, 21, player);
        sum += v;
        if(v >= 10)
            strongLines++;

        v = evaluateLine(pos, 22, player);
        sum += v;
        if(v >= 10)
            strongLines++;

        v = evaluateLine(pos, 1, player);
        sum += v;
        if(v >= 10)
            strongLines++;
        if(strongLines > 1)
            sum = sum * 3 / 2;
        if(strongLines > 2)
        {
            if(sum < 80)
                sum <<= 1;
        }
        if(sum >= 16384)
            sum = 16384;
        return sum;
    }

// plain sum of the four line scores of a cell
    private int evaluateSum(int pos, int player)
    {
        // Called only by the search's forcing test; unlike evaluateCell it adds no bonus for
        // several strong lines.
        int sum = 0;
        sum += evaluateLine(pos, 23, player);
        sum += evaluateLine(pos, 22, player);
        sum += evaluateLine(pos, 21, player);
        sum += evaluateLine(pos, 1, player);
        if(sum >= 16384)
            sum = 16384;
        return sum;
    }

    /**
     * Picks the candidate with the highest own score plus half the opponent's: own 42 and foe 400
     * give 42 + 800/4 = 242. The strict comparison keeps the lowest index on ties, and with no
     * candidates the score stays -1.
     */
    private Cell bestCell(int player)
    {
        int ownLayer;
        int foeLayer;
        if(player == 1)
        {
            ownLayer = 484;
            foeLayer = 968;
        } else
        {
            ownLayer = 968;
            foeLayer = 484;
        }
        Cell move;
        (move = new Cell(this)).score = -1;
        for(int i = 0; i < 484; i++)
        {
            if(cells[i] == 3)
            {
                int score = cells[ownLayer + i] + (cells[foeLayer + i] << 1) / 4;
                if(score > 16384)
                    score = 16384;
                if(score > move.score)
                {
                    move.score = score;
                    move.row = i;
                }
            }
        }

        return move;
    }

// searches the best move for the given player; level 0 plays out forced moves, deeper levels
// run an alpha-beta search over the ten best candidate cells
    private void search(int player, Cell result, int maxLevel, int alpha, int beta)
    {
        // Starts from the heuristic best cell; if that cell completes five for player, no deeper
        // look is needed.
        result.copyFrom(bestCell(player));
        if(hasFourAt(result.row, player))
            return;
        // Leaf: plays out forcing moves on a copy, alternating sides, until one side completes
        // five or no move is forcing.
        if(maxLevel == 0)
        {
            Board copiedBoard = (Board)copyBoard();
            Offset offset = new Offset(this);
            offset.side = player;
            offset.forcedMoves = 0;
            Cell move = new Cell(copiedBoard);
            move.copyFrom(copiedBoard.bestCell(offset.side));
            int outcome;
            while(true)
            {
                // A best score below 90 ends the sequence. A score of 16384 before any forced move
                // means the player to move wins at once.
                if(move.score >= 90)
                {
                    if(offset.forcedMoves == 0 && move.score == 16384)
                    {
                        outcome = 1;
                        break;
                    }

                    // Forcing test: the cell's raw value for the side to move plus half its value
                    // for the opponent must exceed 62.
                    int threat = copiedBoard.evaluateSum(move.row, opponent(offset.side)) / 2;
                    threat += copiedBoard.evaluateSum(move.row, offset.side);
                    if(threat > 62)
                    {
                        offset.forcedMoves++;
                        if(copiedBoard.hasFourAt(move.row, offset.side))
                        {
                            outcome = offset.side != player ? -1 : 1;  // opponent will win || the active player will win
                            break;  // we know the result
                        }
                        copiedBoard.placeStone(move.row, offset.side);  // making move in adequate board
                        offset.side = opponent(offset.side);
                        move.copyFrom(copiedBoard.bestCell(offset.side));
                        continue;
                    }
                }
                outcome = 0;
                break;  // End of determinism. There is no "sure move".
            }
            int evalJoined;
            if(outcome != 0)
            {
                // Quicker forced wins score higher. Each forced move, up to 12, takes 50 off 1400,
                // so 3 forced moves give 1250 and 12 give 800, and the value is negated when the
                // opponent wins. An immediate win scores 16384.
                int win = 0;
                if(offset.forcedMoves == 0)
                    win = 16384;
                else
                {
                    if(offset.forcedMoves > 12)
                        offset.forcedMoves = 12;
                    int multicounter = 1400;
                    for(; offset.forcedMoves != 0; offset.forcedMoves--)
                        multicounter -= 50;

                    win = multicounter * outcome;
                }
                evalJoined = win;
            } else
            {
                // Quiet position: from the view of the side to move, sums own minus opponent score
                // over all candidates, adds the best own score, then flips the sign if that side
                // is not player.
                int ownLayer;
                int foeLayer;
                if(offset.side == 1)
                {
                    ownLayer = 484;
                    foeLayer = 968;
                } else
                {
                    ownLayer = 968;
                    foeLayer = 484;
                }
                // With no candidates left, the best own score stays -5000 and the sum is 0.
                int bestSideScore = -5000;
                int valuesSum = 0;
                for(int i = 0; i < 484; i++)
                {
                    if(copiedBoard.cells[i] == 3)
                    {
                        int sideScore = copiedBoard.cells[ownLayer + i];
                        int foeScore = copiedBoard.cells[foeLayer + i];
                        int unifiedScore = sideScore - foeScore;
                        valuesSum += unifiedScore;
                        if(sideScore > bestSideScore)
                            bestSideScore = sideScore;
                    }
                }

                int actualScore = valuesSum + bestSideScore;
                if(actualScore > 16384)
                    actualScore = 16384;
                if(actualScore < -16384)
                    actualScore = -16384;
                evalJoined = actualScore;
                if(offset.side != player)
                    evalJoined = -actualScore;
            }
            result.score = evalJoined;
            return;
        }

        // Interior node: every candidate goes into the table with bestCell's score, and entries 0
        // to 9 are then searched in table order.
        ScoreTable table = new ScoreTable(this);
        Cell cell = new Cell(this);
        Board board = this;
        table.clearEntries();

        int ownLayer;
        int foeLayer;
        if(player == 1)
        {
            ownLayer = 484;
            foeLayer = 968;
        } else
        {
            ownLayer = 968;
            foeLayer = 484;
        }
        Cell candidate = new Cell(board);
        for(int i = 0; i < 484; i++)
        {
            if(board.cells[i] != 3)
                continue;
            candidate.row = i;
            candidate.score = board.cells[ownLayer + i] + (board.cells[foeLayer + i] << 1) / 4;
            if(candidate.score > 16384)
                candidate.score = 16384;
            table.insert(candidate);
        }

        int opponent = opponent(player);

        // Each child search gets a fresh copy with one stone added, so this board is never
        // altered.
        board = (Board)copyBoard();
        int bestMove = table.entries[0].row;

        board.placeStone(bestMove, player);
        // Negamax: the child scores the position for the opponent, so the window is swapped and
        // negated and the child's result negated back.
        board.search(opponent, cell, maxLevel - 1, -beta, -alpha);

        int score = -cell.score;
        result.score = score;
        result.row = bestMove;
        // Stops early when the first move already beats beta or wins outright.
        if(score > beta || score >= 16384)
            return;
        if(score > alpha)
            alpha = score;
        // Entries 1 to 9 are first searched with a zero-width window at alpha, only to test
        // whether they beat it. Those that do are searched again on the same copy with the full
        // window, which works because search leaves its board unchanged.
        for(int j = 1; j < 10; j++)
        {
            board = (Board)copyBoard();
            bestMove = table.entries[j].row;
            board.placeStone(bestMove, player);
            board.search(opponent, cell, maxLevel - 1, -alpha, -alpha);
            score = -cell.score;
            if(score > result.score)
            {
                result.score = score;
                result.row = bestMove;
            }
            if(score > alpha)
            {
                if(score > beta || score >= 16384)
                    return;
                board.search(opponent, cell, maxLevel - 1, -beta, -alpha);
                score = -cell.score;
                if(score > alpha)
                    alpha = score;
                if(score > result.score)
                {
                    result.score = score;
                    result.row = bestMove;
                }
                if(score > beta || score >= 16384)
                    return;
            }
        }

    }

    public final Cell findBestMove(int player, int maxLevel)
    {
        Cell move = new Cell(this);
        int SEARCH_WINDOW_SIZE = 100;  // the first search constraint range
        boolean forced = false;
        // An immediate five for player is taken first; only if none exists is a cell where the
        // opponent would complete five taken, to block it.
        for(int i = 0; i < 484; i++)
        {
            if(cells[i] != 3)
                continue;
            if(hasFourAt(i, player))
            {
                move.row = i;
                forced = true;
                break;
            }
        }

        if(!forced)
        {
            int opponent = opponent(player);
            for(int i = 0; i < 484; i++)
            {
                if(cells[i] != 3)
                    continue;
                if(hasFourAt(i, opponent))
                {
                    move.row = i;
                    forced = true;
                    break;
                }
            }

        }

        if(forced)
        {
            // Forced moves skip the search, carry the fixed score 9999 and leave lastScore
            // unchanged.
            move.score = 9999;
            return move;
        }

        // The window is 100 wide and centred on this player's last score, for example -50 to 50
        // after a score of 0.
        int alpha = lastScore[player] - SEARCH_WINDOW_SIZE / 2;
        int beta = lastScore[player] + SEARCH_WINDOW_SIZE / 2;
        int bestScore = 0;

        // Repeats until a result lands inside the window, closing it to one value, or a win is
        // found. Example: window -50 to 50 returns 120, so the next window is 120 to 320; a later
        // 200 falls inside and ends the loop.
        while(alpha != beta && bestScore < 16384)
        {
            int windowWidth = beta - alpha;
            search(player, move, maxLevel, alpha, beta);

            bestScore = move.score;

            if(bestScore > beta)
            {
                alpha = bestScore;  // move search window above
                beta = alpha + windowWidth * 2;
                continue;
            }
            if(bestScore < alpha)
            {
                beta = bestScore;   // move search window below
                alpha = bestScore - windowWidth * 2;
                continue;
            }
            alpha = beta = bestScore;
        }
        lastScore[player] = bestScore;
        return move;
    }

    private static int opponent(int player)
    {
        if(player == 1)
            return 2;
        else
            return 1;
    }

    /**
     * Maps a 0-based playing-area row and column past the border: (0,0) gives 23 and (19,19) gives
     * 460.
     */
    public static int toIndex(int y, int x)
    {
        return (y + 1) * 22 + (x + 1);
    }

    /**
     * Inverse of toIndex for interior cells: 460 gives row 19 through 460/22 - 1.
     */
    public static int rowOf(int index)
    {
        return index / 22 - 1;
    }

    public static int colOf(int index)
    {
        return index % 22 - 1;
    }

    /**
     * Returns -1 only past the end of all three layers, so indexes from 484 on read score layers.
     */
    public final int cellAt(int index)
    {
        if(index >= cells.length)
            return -1;
        return cells[index];
    }
}
