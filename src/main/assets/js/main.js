// The game's entry script: GameStartBridge runs this file, then calls startRun with the game size.
var canvas = -1;

function startRun(w, h) {
    canvas = SAL_getCanvas(0, 0, w, h);
    SAL_log("startRun " + w + "x" + h + ", canvas " + canvas);
}
