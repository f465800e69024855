// Signature pad of the two signing pages: draws on #pad with a finger or a mouse, and signed(form)
// puts the drawing as a PNG data URL into the form's "signature" field.
var pad = document.getElementById('pad'), context = pad.getContext('2d'), drawn = false, last = null;
pad.width = pad.clientWidth;
pad.height = pad.clientHeight;
context.lineWidth = 3;

function at(event) {
    var box = pad.getBoundingClientRect();
    return [event.clientX - box.left, event.clientY - box.top];
}

pad.onpointerdown = function (event) { last = at(event); };
pad.onpointerup = pad.onpointerleave = function () { last = null; };
pad.onpointermove = function (event) {
    if (!last) return;
    var point = at(event);
    context.beginPath();
    context.moveTo(last[0], last[1]);
    context.lineTo(point[0], point[1]);
    context.stroke();
    last = point;
    drawn = true;
};

function signed(form) {
    if (!drawn) return false;
    form.signature.value = pad.toDataURL('image/png');
    return true;
}
