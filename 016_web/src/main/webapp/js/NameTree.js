// Name tree (component/NameTree.kt): scrolls the container so that the row is shown.
function bc_scrollIntoView(container, el) {
    if (container && el) {
        const c = container.getBoundingClientRect();
        const r = el.getBoundingClientRect();
        if (r.top < c.top || r.bottom > c.bottom) {
            el.scrollIntoView({block: 'nearest'});
        }
    }
}
